/*
 * A sealed hierarchy of the outcomes resolve returns, so a when over a result can cover every
 * case. Ok is one shared object, and each other case carries only the message, intent or
 * permission its step needs.
 */
package org.lansaza.lib.render.validation

import android.content.Intent
import org.lansaza.lib.permission.AppPermission

/**
 * What resolving a requirement gave: nothing left to do, an error, an error an intent fixes, a
 * permission to request, or an intent to open.
 */
internal sealed class ValidationResult {

    object Ok : ValidationResult()

    class Error(val message: String) : ValidationResult()

    class ActionError(val message: String, val intent: Intent) : ValidationResult()

    class PermissionError(val permission: AppPermission) : ValidationResult()

    class IntentAction(val intent: Intent) : ValidationResult()
}
