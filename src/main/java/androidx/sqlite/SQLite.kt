/*
 * Helpers that close a statement after use, run SQL in one step, and turn an error code into a
 * thrown SQLException.
 */
package androidx.sqlite

import android.database.SQLException

inline fun <R> SQLiteStatement.use(block: (SQLiteStatement) -> R): R {
    try {
        return block(this)
    } finally {
        close()
    }
}

/**
 * Steps only once and ignores any result rows; use still closes the statement if step throws.
 */
fun SQLiteConnection.execSQL(sql: String) {
    prepare(sql).use { statement ->
        statement.step()
    }
}

fun throwSQLiteException(errorCode: Int, errorMsg: String?): Nothing {
    val msg = buildString {
        append("Error code: ")
        append(errorCode)
        if (errorMsg != null) {
            append(", message: ")
            append(errorMsg)
        }
    }

    throw SQLException(msg)
}
