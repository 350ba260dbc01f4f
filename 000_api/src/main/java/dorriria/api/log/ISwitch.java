/*
 * A yes-or-no setting that can be asked whether it is on.
 */
package dorriria.api.log;

public interface ISwitch {
    boolean isOn();
}
