/*
 * Links the STUNUsername field to the natTraversal spinner. When the source changes, the spinner's
 * entry at index 2 is retitled. With an empty username, the entry at index 3 is also disabled. The
 * key lists tell the caller which field to watch and which fields to pass in as destinations.
 */
package cz.dorvezo.module.settings.account.data;

import cz.dorvezo.module.settings.ui.components.FormElementGuiBase;
import cz.dorvezo.module.settings.ui.components.FormSpinner;
import cz.dorvezo.module.settings.ui.components.FormSpinnerArrayAdapter;
import cz.dorvezo.softphone.settings.FormTextChangedListener;

import java.util.ArrayList;
import java.util.List;

public class NatTraversalFormTextChangeListener implements FormTextChangedListener {

    private List<String> mSourceList;
    private List<String> mDestinationList;

    public NatTraversalFormTextChangeListener() {
        mSourceList = new ArrayList<String>();
        mSourceList.add("STUNUsername");
        mDestinationList = new ArrayList<String>();
        mDestinationList.add("natTraversal");
    }

    @Override
    public List<String> getDestinationKey() {
        return mDestinationList;
    }

    @Override
    public List<String> getSourceKeys() {
        return mSourceList;
    }

    @Override
    public void modify(FormElementGuiBase source, List<FormElementGuiBase> destination) {
        if (destination == null) return;

        //Get destination
        FormSpinner nattraversal = null;
        // Finds the natTraversal element among the destinations and assumes it is a FormSpinner.
        // Without one there is nothing to update.
        for (FormElementGuiBase element : destination) {
            //When STUNUsername is updated -> fill natTraversal
            String xmlTag = element.getXmlTag();
            if (xmlTag.equals("natTraversal")) {
                nattraversal = (FormSpinner) element;
                break;
            }
        }
        if (nattraversal == null) return;

        String sourceValue = source.getValueAsString();
        int position = nattraversal.getSelectedItemPosition();
        // A non-empty username labels index 2 "STUN Only" and reapplies the current selection.
        if (sourceValue.length() > 0) {
            nattraversal.renameTitle(2, "STUN Only");
            nattraversal.setSelection(position, true);
        } else {
            nattraversal.renameTitle(2, "STUN");
            FormSpinnerArrayAdapter adapter = nattraversal.getFormAdapter();
            // Index 3 is disabled without a username, so a selection there moves back, e.g. 3
            // becomes 2.
            if (position == 3) {
                position = 2;
            }
            adapter.setEnabled(3, false);

            nattraversal.setSelection(position, true);
        }
    }
}
