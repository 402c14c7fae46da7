/*
 * Holds one block X/Z position being considered as a teleport destination.
 */
package org.obrevio.qRTP;

record RtpCandidate(int blockX, int blockZ) {
}
