package com.quameto.android.pos.model.socket;

import java.io.Serializable;

/**
 * One occurrence of a CalendarEvent.
 */
public class EventInstance implements Serializable {
}
