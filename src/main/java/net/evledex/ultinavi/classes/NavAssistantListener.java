/*
 * Callbacks a NavAssistant makes to its delegate: state transitions with new and old state,
 * announcements with remaining distance and turn, distance updates between announcements, and
 * forced reroute requests.
 */
package net.evledex.ultinavi.classes;

import net.evledex.ultinavi.datamodels.JMapPoint;

public interface NavAssistantListener {
    void navAssistantChangedState(NavAssistant assistant, NavAssistant.NavAssistantState nw, NavAssistant.NavAssistantState old);

    void navAssistantAnnouncement(NavAssistant assistant, NavAssistant.NavAssistantAnnouncementType type, double distance, JMapPoint.RoadTurnDirection dir, JMapPoint.RoadTurnIntensity intensity);

    void navAssistantDistanceToNextAnnouncement(NavAssistant assistant, double distance);

    void navAssistantForceReroute(NavAssistant assistant);
}
