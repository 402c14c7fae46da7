/*
 * Holds a chunk coordinate pair as two plain int values.
 */
package org.obrevio.qRTP;

record RtpChunk(int x, int z) {
}
