package com.welralor.auth

/**
 * What a login call ends in: a session, or a merge that [AuthClient.confirmMerge] completes.
 */
sealed class LoginOutcome {
    /**
     * result holds the server's result string, such as "linked".
     */
    data class Success(val userId: String, val result: String) : LoginOutcome()

    data class MergeRequired(val mergeToken: String, val existingAccountDisplayName: String?) : LoginOutcome()
}
