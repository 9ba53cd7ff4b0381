/*
 * Describes where a power-supply uevent file lives and which of its keys hold voltage, current and
 * a status value. create maps each UEventType to a fixed set of these four strings, and the
 * setters let a caller replace any of them afterwards; the class only holds strings and reads no
 * file itself.
 */
package cn.tallarel.chability.uevent;

/**
 * 描述uevent文件中的电池参数
 */
public class UEventDescriptor {

    private String voltageNowKey;// 当前电压Key名
    private String currentNowKey;// 当前电流Key名
    /**
     * Holds a charge-type key only for BATTERY; BMS stores the supply name key and USB the
     * real-type key.
     */
    private String chargeTypeKey;// 描述电池状态Key名
    private String ueventPath;// uevent文件路径

    /**
     * Each call builds a new instance, so setters on one result never affect another; a null type
     * throws NullPointerException at the switch.
     */
    public static UEventDescriptor create(UEventType type) {
        switch (type) {
            case BATTERY:
                return new UEventDescriptor(
                        "POWER_SUPPLY_VOLTAGE_NOW",
                        "POWER_SUPPLY_CURRENT_NOW",
                        "POWER_SUPPLY_CHARGE_TYPE",
                        "/sys/class/power_supply/battery/uevent"
                );
            case BMS:
                return new UEventDescriptor(
                        "POWER_SUPPLY_VOLTAGE_NOW",
                        "POWER_SUPPLY_CURRENT_NOW",
                        "POWER_SUPPLY_NAME",
                        "/sys/class/power_supply/bms/uevent"
                );
            // Reached only by USB, the one constant not listed above; it reads input current
            // rather than current now.
            default:
                return new UEventDescriptor(
                        "POWER_SUPPLY_VOLTAGE_NOW",
                        "POWER_SUPPLY_INPUT_CURRENT_NOW",
                        "POWER_SUPPLY_REAL_TYPE",
                        "/sys/class/power_supply/usb/uevent"
                );
        }
    }

    /**
     * Private, so instances come only from create.
     */
    private UEventDescriptor(String voltageNowKey, String currentNowKey, String chargeTypeKey, String ueventPath) {
        this.voltageNowKey = voltageNowKey;
        this.currentNowKey = currentNowKey;
        this.chargeTypeKey = chargeTypeKey;
        this.ueventPath = ueventPath;
    }

    public String getUeventPath() {
        return ueventPath;
    }

    public void setUeventPath(String path) {
        this.ueventPath = path;
    }

    public String getVoltageNowKey() {
        return voltageNowKey;
    }

    public void setVoltageNowKey(String voltageNowKey) {
        this.voltageNowKey = voltageNowKey;
    }

    public String getCurrentNowKey() {
        return currentNowKey;
    }

    public void setCurrentNowKey(String currentNowKey) {
        this.currentNowKey = currentNowKey;
    }

    public String getChargeTypeKey() {
        return chargeTypeKey;
    }

    public void setChargeTypeKey(String chargeTypeKey) {
        this.chargeTypeKey = chargeTypeKey;
    }

    public enum UEventType {
        USB, BMS, BATTERY
    }

    @Override
    public String toString() {
        // Quotes each value; a null field prints as null.
        return "UEventDescriptor{" +
                "voltageNowKey='" + voltageNowKey + '\'' +
                ", currentNowKey='" + currentNowKey + '\'' +
                ", chargeTypeKey='" + chargeTypeKey + '\'' +
                ", ueventPath='" + ueventPath + '\'' +
                '}';
    }
}
