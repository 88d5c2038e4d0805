package com.obdaro.android.ui.navigation

/**
 * Notification and pending intent IDs, namespaced by type
 */
enum class NotificationIds {
    MLN_URI_INTENTS_TASK_STACK,
    MLN_PUSH_NOTIFICATION,
    MLN_DELETE_NOTIFICATION,
    AUDIO_NOTIFICATION,
    GROUP_STACK_NOTIFICATION,
    GROUP_STACK_DELETE_NOTIFICATION;

    /**
     * @param id An additional ID to associate with the notification ID itself
     */
    fun getId(id: Int = 0): Int =
        (ordinal shl ID_BITS) + (id and ID_MASK)

    companion object {
        // Each type owns its own block of IDs. The ordinal goes in the high bits, so IDs from
        // different types never clash.
        private const val ID_BITS = 32 - 12 // Low 20 bits hold the extra id, the bits above hold the type's ordinal
        private const val ID_MASK = (1 shl ID_BITS) - 1
    }
}
