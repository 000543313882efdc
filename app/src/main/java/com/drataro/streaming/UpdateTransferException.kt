package com.drataro.streaming

/** Update staging failure; its message is the problem's user-facing explanation. */
class UpdateTransferException(
    val problem: UpdateProblem,
    cause: Throwable? = null
) : Exception(problem.explanation, cause)
