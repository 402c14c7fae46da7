/*
 * Immutable outcome of a check: a safe flag plus a human-readable reason string.
 */
package org.obrevio.qRTP;

record ValidationResult(boolean safe, String reason) {
    static ValidationResult valid() {
        return new ValidationResult(true, "safe");
    }

    static ValidationResult unsafe(String reason) {
        return new ValidationResult(false, reason);
    }
}
