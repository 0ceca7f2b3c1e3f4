// Contract between the Bluetooth stand-in (the RFCOMM socket under Robolectric's shadows) and the stand-in
// instrument (which answers the command frames). Test-side only; the app never sees it.
package standin

interface InstrumentResponder {
    /** Bytes the app wrote to the socket; [reply] feeds bytes back into the app's input stream. */
    fun onWrite(data: ByteArray, reply: (ByteArray) -> Unit)
}
