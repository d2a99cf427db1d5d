/*
 * Base for the edit screens. It places Cancel and Save buttons in a custom action bar view or,
 * when there is no action bar, in the layout's own cont_edit container. Both buttons, and the
 * yes/no answer of a discard prompt, feed one abstract onUserSaveDecision(boolean). Subclasses
 * decide when to show the prompt through showNeedSaveDialog and define what saving means. A
 * subclass that overrides onClick or onDialogEvent must call through to these versions, or the
 * buttons and the prompt stop working.
 */
package org.raltazo.tasks.fragment;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.arellomobile.android.anlibsupport.app.AnLibDialogFragment;
import com.arellomobile.android.anlibsupport.app.DialogEvent;
import com.arellomobile.android.anlibsupport.async.AnLibWorkerService;
import com.arellomobile.android.anlibsupport.common.InflateUtils;
import com.arellomobile.android.anlibsupport.inject.Service;

import org.raltazo.tasks.R;
import org.raltazo.tasks.interfaces.OnBackPressedListener;

@Service(AnLibWorkerService.class)
public abstract class EditFragment extends BaseMemoFragment implements OnBackPressedListener, View.OnClickListener,
        AnLibDialogFragment.OnDialogEventListener {

    private static final String DISCARD_DIALOG = "discardDialog";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs in onCreate, before any view exists, so these buttons live in the action bar's
        // custom view rather than in the fragment layout. The home icon and the title are hidden
        // so the bar is left to that view.
        ActionBar ab = getActivity().getActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayShowTitleEnabled(false);
            View customView = InflateUtils.inflate(getActivity(), R.layout.actionbar_edit_view, null, false);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            ab.setCustomView(customView, params);
            ab.setDisplayShowCustomEnabled(true);

            customView.findViewById(R.id.button_cancel).setOnClickListener(this);
            customView.findViewById(R.id.button_save).setOnClickListener(this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fallback for an activity without an action bar: the buttons inside the layout are shown
        // and wired, so only one of the two button sets is active.
        if (getActivity().getActionBar() == null) {
            getView().findViewById(R.id.cont_edit).setVisibility(View.VISIBLE);

            getView().findViewById(R.id.button_cancel).setOnClickListener(this);
            getView().findViewById(R.id.button_save).setOnClickListener(this);
        }
    }

    protected void showNeedSaveDialog() {
        AnLibDialogFragment res = getDialogFactory().createDialog(
                getAnLibActivity().getString(R.string.edit_dialog_title),
                getAnLibActivity().getString(R.string.edit_dialog_message),
                getAnLibActivity().getString(R.string.yes), getAnLibActivity().getString(R.string.no));
        // This fragment's id is given as the event target, so the answer comes back to
        // onDialogEvent here or in a subclass.
        res.setEventTargetFragment(getId());
        res.show(getFragmentManager(), DISCARD_DIALOG);
    }

    @Override
    public void onDialogEvent(AnLibDialogFragment dialogFragment, DialogEvent event) {
        // Only the discard prompt is handled here. Yes (the positive button) means save, and any
        // other action means leave without saving.
        if (dialogFragment.getTag().equals(DISCARD_DIALOG)) {
            onUserSaveDecision(event.getAction() == DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_save:
                onUserSaveDecision(true);
                break;
            case R.id.button_cancel:
                onUserSaveDecision(false);
                break;
        }
    }

    /**
     * Receives true for Save or Yes, and false for Cancel or any other prompt answer. Both
     * implementations shown end by finishing the activity.
     */
    protected abstract void onUserSaveDecision(boolean needSave);
}
