package com.altatix.notification

import java.io.PrintStream

/** A piece of work the user is told about while it runs. */
data class Work(val id: String, val title: String)

/** Why a piece of work failed, in words for the user. */
data class FailureReason(val message: String) {
    companion object {
        fun of(error: Throwable): FailureReason = FailureReason(error.message ?: error.javaClass.simpleName)
    }
}

/** Tells of work as it begins and ends, one line a change on [out]. */
class Notifier(private val out: PrintStream = System.err) {
    fun begin(work: Work): Running {
        out.println("${work.title}: started")
        return Running(work)
    }

    inner class Running(private val work: Work) {
        fun done(summary: String) = out.println("${work.title}: done" + if (summary.isEmpty()) "" else " · $summary")

        fun cancelled() = out.println("${work.title}: cancelled")

        fun failed(reason: FailureReason) = out.println("${work.title}: failed · ${reason.message}")
    }
}
