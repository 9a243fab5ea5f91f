package com.pellevan.saypromo.core

import android.content.Context
import android.os.SystemClock
import java.util.function.Supplier
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/** The ad screen's object graph: one for the application. */
class SdkComponent {
    private val adStore = AdStore()
    private val clock = Clock { SystemClock.elapsedRealtime().milliseconds }
    private val taskScopeFactory = TaskScopeFactory()

    fun adStore() = Supplier { adStore }
    fun clock() = Supplier { clock }
    fun taskScopeFactory() = Supplier { taskScopeFactory }
}

private var component: SdkComponent? = null

fun sdkComponent(context: Context): SdkComponent =
    component ?: SdkComponent().also { component = it }

/** Holds the show handed to the ad screen until the screen takes it. */
class AdStore {
    private var pending: PendingShow? = null

    fun putPendingShow(show: PendingShow) {
        pending = show
    }

    fun takePendingShow(): PendingShow? = pending.also { pending = null }
}

class PendingShow(val content: AdContent, val callback: ShowCallback, val clickAction: ClickAction?)

fun interface Clock {
    fun now(): Duration
}

/** Measures the time it runs, leaving out the time it is paused. */
class Stopwatch(private val clock: Clock, private var running: Boolean) {
    private var startedAt = clock.now()
    private var stored = Duration.ZERO

    fun restart() {
        stored = Duration.ZERO
        startedAt = clock.now()
        running = true
    }

    fun pause() {
        if (running) {
            stored += clock.now() - startedAt
            running = false
        }
    }

    fun resume() {
        if (!running) {
            startedAt = clock.now()
            running = true
        }
    }

    fun elapsed(): Duration = if (running) stored + (clock.now() - startedAt) else stored
}

class TaskScopeFactory {
    fun create() = TaskScope()
}

/** Runs tasks on the main thread; cancelTasks ends them and keeps the scope usable, cancel ends it. */
class TaskScope {
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + Dispatchers.Main)

    fun launch(block: suspend CoroutineScope.() -> Unit) = scope.launch(block = block)

    fun cancelTasks() = job.cancelChildren()

    fun cancel() = scope.cancel()
}
