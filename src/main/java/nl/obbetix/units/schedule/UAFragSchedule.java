package nl.obbetix.units.schedule;

/**
 * Entry of the schedule unit: its first step, the choice of a branch location.
 */
public class UAFragSchedule extends ScheduleLocationSelectFragment {
}
