/*
 * Callback through which the manager delivers each finished recognition result, which may be null.
 */
package iflytek.voice.iir;

public interface IIRISendData {
    public void SetResult(IIRResult result);
}
