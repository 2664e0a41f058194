package interfaces;

/** A reader whose output power can be set. */
public interface PowerSettable {
    boolean setPower(int power);

    boolean setPowerOnDynamic(int power);
}
