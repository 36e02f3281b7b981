package unnamed;

/** The screen that shows the map: the phone's own or the car's. */
public enum DisplayType {
    Device,
    Car
}
