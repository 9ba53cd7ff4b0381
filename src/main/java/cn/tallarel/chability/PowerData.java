/*
 * Holds one reading of charge type, current, voltage and temperature and formats each as a string
 * with its unit, e.g. 0.8 A gives "0.800A".
 */
package cn.tallarel.chability;

import java.text.DecimalFormat;

public class PowerData {
    public String getType() {
        return type;
    }

    public String getPower() {
        // Power is computed on each call, not stored: 1.5 A × 5 V formats as "7.500W".
        return powerFormatter.format(current * voltage);
    }


    public String getVoltage() {
        return voltageFormatter.format(voltage);
    }

    public String getCurrent() {
        return currentFormatter.format(current);
    }

    public String getTemp() {
        return tempFormatter.format(temp);
    }

    String type;
    float current;
    float temp;
    float voltage;

    private DecimalFormat powerFormatter = new DecimalFormat("#0.000W");
    private DecimalFormat tempFormatter = new DecimalFormat("#0.0°C");
    private DecimalFormat currentFormatter = new DecimalFormat("#0.000A");
    private DecimalFormat voltageFormatter = new DecimalFormat("#0.000V");
}
