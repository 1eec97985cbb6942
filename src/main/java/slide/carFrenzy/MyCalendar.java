/*
 * Holds a calendar's id, display name and color, all as strings.
 */
package slide.carFrenzy;

class MyCalendar {
    public String ID, DisplayName, Color;

    public MyCalendar(String id_, String displayName_, String color_) {
        ID = id_;
        DisplayName = displayName_;
        Color = color_;
    }
}
