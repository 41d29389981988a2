/*
 * Holds four strings in public fields, each set once by the constructor and read directly, with no
 * getters or checks.
 */
package in.solvora.io.models;

public class IvrInfo {
    public String attConfirm;
    public String boardingConfirm;
    public String reachedConfirm;
    public String sendSos;

    public IvrInfo(String attConfirm, String boardingConfirm, String reachedConfirm, String sendSos) {
        this.attConfirm = attConfirm;
        this.boardingConfirm = boardingConfirm;
        this.reachedConfirm = reachedConfirm;
        this.sendSos = sendSos;
    }
}
