package cz.dorvezo.module.dial.ui;

import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.libsoftphone.CallState;

import java.util.List;

/**
 * Interface implemented by a customer specific CallActivity.
 *
 */
public interface IWhitelabelCallActivity {

    /**
     * Returns the call state functions for the given call state.
     *
     * @param state
     *            the call state
     * @param group
     *            the group of calls
     * @return the call state functions
     */
    CallStates getCallStateFunctions(CallState state, List<?> group);

    /**
     * Returns the call state functions for call groups.
     *
     * @return the call state functions for call groups
     */
    CallStates getGroupStateFunctions();

}
