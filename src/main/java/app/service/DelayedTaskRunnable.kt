package app.service

import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.TypefaceCompatUtil
import androidx.core.os.TraceCompat
import androidx.core.provider.FontsContractCompat
import androidx.lifecycle.Lifecycle
import androidx.work.CoroutineWorker
import androidx.work.impl.workers.ConstraintTrackingWorker
import app.collections.CollectionUtils
import app.component.CallbackRunnable
import app.component.ComponentRunnable
import app.constraints.ConstraintsTracker
import app.data.EmojiMetadataStore
import app.executor.TaskExecutor
import app.font.FontMetadataReader
import app.future.CancelledResult
import app.handlers.AppWebViewClient
import app.handlers.ConnectionBridge
import app.scheduler.SerialScheduler
import app.sheet.SettleTracker
import app.textfield.DropdownIconDelegate
import app.textfield.IconDelegate
import app.workers.WorkerLogTag
import app.workmanager.WorkManagerInstance
import com.google.android.material.sidesheet.SideSheetBehavior
import com.onesignal.common.threading.Waiter
import com.onesignal.core.internal.application.impl.ApplicationService
import com.onesignal.core.internal.purchases.impl.TrackGooglePurchase
import com.onesignal.core.internal.startup.StartupService
import com.pelmezo.skplayerzone.MainActivity
import com.pelmezo.skplayerzone.SplashActivity
import java.util.ArrayDeque

/**
 * Runs the task selected by [kind] on the object held in [payload].
 */
class DelayedTaskRunnable(
    val kind: Int,
    val payload: Any?
) : Runnable {

    /**
     * Shortcut for kind 0. The helper is not stored.
     */
    constructor(helper: IntentHelper, intent: Intent) : this(0, intent)

    private fun loadFontTypeface() {
        val loader = payload as androidx.emoji2.text.p_2
        synchronized(loader.d) {
            if (loader.h == null) {
                return
            }
        }
        try {
            val fontInfoResult = loader.d()
            val resultCode = fontInfoResult.resultCode
            if (resultCode == 2) {
                synchronized(loader.d) {
                    // Do nothing
                }
            }

            // Any non-zero result code, including 2, becomes a failure reported through onFailed.
            if (resultCode != 0) {
                throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
            }

            // Each finally closes one section, so both begin calls stay matched even when building
            // throws.
            val metadata = try {
                TraceCompat.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                val typeface = FontsContractCompat.buildTypeface(loader.a, null, arrayOf(fontInfoResult))
                val bufferMmap = TypefaceCompatUtil.mmap(loader.a, null, fontInfoResult.uri)
                // A null mapped buffer or a null typeface fails the load the same way as a bad
                // result code.
                if (bufferMmap == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                try {
                    TraceCompat.beginSection("EmojiCompat.MetadataRepo.create")
                    EmojiMetadataStore(typeface, FontMetadataReader.read(bufferMmap))
                } finally {
                    TraceCompat.endSection()
                }
            } finally {
                TraceCompat.endSection()
            }

            synchronized(loader.d) {
                loader.h?.onLoaded(metadata)
            }
            // Success and every Throwable both report under the lock and then call loader.b(), so
            // it runs once per attempt that gets past the first check.
            loader.b()
        } catch (e: Throwable) {
            synchronized(loader.d) {
                loader.h?.onFailed(e)
            }
            loader.b()
        }
    }

    /**
     * Every path below either sets a result directly or hands completion to a listener on the
     * delegate's start future.
     */
    private fun delegateWorkerStart() {
        val constraintTrackingWorker = payload as ConstraintTrackingWorker
        if (constraintTrackingWorker.f.value is CancelledResult) {
            return
        }
        val inputData = constraintTrackingWorker.getInputData()
        val className = inputData.b("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME")
        val logger = androidx.work.s_2.d()

        // A missing or empty delegate class name ends in failure, not retry.
        if (className == null || className.length == 0) {
            logger.b(WorkerLogTag.TAG, "No worker to delegate to.")
            val future = constraintTrackingWorker.f
            future.set(androidx.work.n_2())
            return
        }

        val listenableWorker = constraintTrackingWorker.getWorkerFactory().a(
            constraintTrackingWorker.getApplicationContext(), className, constraintTrackingWorker.c
        )
        constraintTrackingWorker.g = listenableWorker

        if (listenableWorker == null) {
            logger.a(WorkerLogTag.TAG, "No worker to delegate to.")
            val future = constraintTrackingWorker.f
            future.set(androidx.work.n_2())
            return
        }

        val workManager = WorkManagerInstance.getInstance(constraintTrackingWorker.getApplicationContext())
        val taskDao = workManager.database.taskDao()
        val taskSpec = taskDao.findById(constraintTrackingWorker.getId().toString())

        // If no stored spec exists for this worker's id, the outcome is also failure.
        if (taskSpec == null) {
            val future = constraintTrackingWorker.f
            future.set(androidx.work.n_2())
            return
        }

        // Only this one spec is tracked, so constraintsMet checks just this worker's id.
        val tracker = ConstraintsTracker(workManager.trackers, constraintTrackingWorker)
        tracker.replace(CollectionUtils.singletonList(taskSpec))

        // Unmet constraints request a retry instead of starting the delegate.
        if (!tracker.constraintsMet(constraintTrackingWorker.getId().toString())) {
            logger.a(WorkerLogTag.TAG, "Constraints not met for delegate $className. Requesting retry.")
            val future = constraintTrackingWorker.f
            future.set(androidx.work.o_2())
            return
        }

        logger.a(WorkerLogTag.TAG, "Constraints met for delegate $className")
        try {
            // The delegate was assigned above and checked for null, so this assertion holds.
            val delegate = constraintTrackingWorker.g!!
            val startFuture = delegate.startWork()
            startFuture.addListener(
                CallbackRunnable(constraintTrackingWorker, 15, startFuture),
                constraintTrackingWorker.getBackgroundExecutor()
            )
        } catch (th: Throwable) {
            val tag = WorkerLogTag.TAG
            // The stack trace is logged only when the threshold is 3 (Log.DEBUG) or lower.
            if (logger.a <= 3) {
                Log.d(tag, "Delegated worker $className threw exception in startWork.", th)
            }
            // The flag is read under the lock. True means retry, false means failure.
            synchronized(constraintTrackingWorker.d) {
                if (constraintTrackingWorker.e) {
                    logger.a(tag, "Constraints were unmet, Retrying.")
                    val future = constraintTrackingWorker.f
                    future.set(androidx.work.o_2())
                } else {
                    val future = constraintTrackingWorker.f
                    future.set(androidx.work.n_2())
                }
            }
        }
    }

    override fun run() {
        // Each kind casts payload to one fixed type. A payload of another type throws
        // ClassCastException.
        when (kind) {
            0 -> {
                val intent = payload as Intent
                IntentHelper.processIntent(intent)
            }
            1 -> {
                val queue = payload as PersistedQueue
                val items = queue.items as ArrayDeque<*>
                // The queue is locked while it is serialized, so items cannot change mid-write.
                // Every item is followed by the separator: items a and b with "," give "a,b,".
                synchronized(items) {
                    val edit = (queue.preferences as SharedPreferences).edit()
                    val key = queue.key as String
                    val sb = StringBuilder()
                    for (item in items) {
                        sb.append(item as String)
                        sb.append(queue.separator as String)
                    }
                    // commit() writes synchronously while the lock is still held.
                    edit.putString(key, sb.toString()).commit()
                }
            }
            2 -> {
                val task = payload as IntentTask
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + task.intent.getAction() + " finishing.")
                // Completing the result with null marks the intent as finished after the timeout
                // warning.
                task.result.complete(null)
            }
            3 -> {
                val startupService = payload as StartupService
                StartupService.a(startupService)
            }
            4 -> {
                val host = payload as androidx.fragment.app.w_2
                host.invalidateOptionsMenu()
            }
            5 -> {
                val task = payload as androidx.activity.k_2
                // The runnable runs at most once, because it is cleared after it runs.
                val runnable = task.d
                if (runnable != null) {
                    runnable.run()
                    task.d = null
                }
            }
            6 -> {
                val component = payload as androidx.activity.n_2
                androidx.activity.n_2.b(component)
            }
            7 -> {
                loadFontTypeface()
            }
            8 -> {
                val owner = payload as androidx.lifecycle.E_2
                val registry = owner.h
                if (owner.d == 0) {
                    owner.e = true
                    registry.e(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.c == 0 && owner.e) {
                    registry.e(Lifecycle.Event.ON_STOP)
                    owner.f = true
                }
            }
            9 -> {
                val coroutineWorker = payload as CoroutineWorker
                CoroutineWorker.a(coroutineWorker)
            }
            10 -> {
                val picker = payload as com.google.android.material.timepicker.e_2
                picker.g()
            }
            11 -> {
                val waiter = payload as Waiter
                ApplicationService.b(waiter)
            }
            12 -> {
                val purchase = payload as TrackGooglePurchase
                TrackGooglePurchase.a(purchase)
            }
            13 -> {
                val appWebViewClient = payload as AppWebViewClient
                val activity = appWebViewClient.activity
                activity.saveLoginSession()
            }
            14 -> {
                val connectionBridge = payload as ConnectionBridge
                Log.d("MainActivity", "JS Interface: checkConnection() called from offline game")
                val mainActivity = connectionBridge.activity
                val isConnected = mainActivity.isNetworkConnected()
                Log.d("MainActivity", "Network check result: " + isConnected)
                if (isConnected) {
                    mainActivity.networkAvailable = true
                    mainActivity.offlineGameLoaded = false
                    Toast.makeText(mainActivity, "Connection detected - Loading website", Toast.LENGTH_SHORT).show()
                    val url = mainActivity.baseUrl
                    // A null or empty base URL refetches the config instead of loading a page.
                    if (url != null && url.isNotEmpty()) {
                        val urlWithParams = mainActivity.buildUrlWithParams(mainActivity.baseUrl)
                        Log.d("MainActivity", "Loading base URL: $urlWithParams")
                        mainActivity.webView.loadUrl(urlWithParams)
                    } else {
                        Log.d("MainActivity", "Base URL not available, reloading config")
                        mainActivity.fetchRemoteConfig(false)
                    }
                } else {
                    Toast.makeText(mainActivity, "Still no internet connection", Toast.LENGTH_SHORT).show()
                }
            }
            15 -> {
                val splashActivity = payload as SplashActivity
                try {
                    Log.d("SplashActivity", "Starting MainActivity directly with background config update")
                    val intent = Intent(splashActivity, MainActivity::class.java)
                    // Extras are copied only when present. The new intent always carries
                    // background_config_update = true.
                    if (splashActivity.getIntent().getExtras() != null) {
                        intent.putExtras(splashActivity.getIntent().getExtras()!!)
                        Log.d("SplashActivity", "Intent extras forwarded to MainActivity")
                    }
                    intent.putExtra("background_config_update", true)
                    splashActivity.startActivity(intent)
                    splashActivity.finish()
                    Log.d("SplashActivity", "MainActivity started in background update mode")
                } catch (e: Exception) {
                    Log.e("SplashActivity", "Error starting MainActivity with background update", e)
                    splashActivity.startMainActivity()
                }
            }
            16 -> {
                val view = payload as View
                val systemService = ContextCompat.getSystemService(view.getContext(), InputMethodManager::class.java)
                // 1 is InputMethodManager.SHOW_IMPLICIT. The assertion throws if the service is
                // unavailable.
                systemService!!.showSoftInput(view, 1)
            }
            17 -> {
                delegateWorkerStart()
            }
            18 -> {
                val settleTracker = payload as SettleTracker
                // The flag is cleared before rescheduling, so a repost below starts from posted =
                // false.
                settleTracker.posted = false
                val behavior = settleTracker.behavior as SideSheetBehavior<*>
                val dragHelper = behavior.i
                // Settling is rescheduled while it continues. Once it stops, the target state is
                // applied only when behavior.h is 2.
                if (dragHelper != null && dragHelper.continueSettling()) {
                    settleTracker.scheduleSettle(settleTracker.targetState)
                } else if (behavior.h == 2) {
                    behavior.r(settleTracker.targetState)
                }
            }
            19 -> {
                val iconDelegate = payload as IconDelegate
                iconDelegate.setIconShown(true)
            }
            20 -> {
                val dropdownDelegate = payload as DropdownIconDelegate
                // The popup state is read once, so the icon and the stored flag agree.
                val isPopupShowing = dropdownDelegate.autoCompleteTextView.isPopupShowing()
                dropdownDelegate.setIconChecked(isPopupShowing)
                dropdownDelegate.popupShowing = isPopupShowing
            }
            else -> {
                // Any kind above 20 expects a DependencyResolver and submits a kind-13
                // ComponentRunnable to its serial scheduler.
                val resolver = payload as DependencyResolver
                val taskExecutor = resolver.taskExecutor as TaskExecutor
                val task = ComponentRunnable(13, resolver)
                (taskExecutor as SerialScheduler).submit(task)
            }
        }
    }
}
