/*
 * Shows a tutorial with a checkbox that, when ticked, turns off future showings. The close button
 * and the back key both save that choice and open CameraActivity.
 */
package com.garsarix.RamiliBaby;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.garsarix.RamiliBaby.AbstractActivities.BaseActivity;
import com.garsarix.RamiliBaby.Helpers.SPHelper;

public class TutorActivity extends BaseActivity {

    private CheckBox _cbTutor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutor);

        setTitle(getString(R.string.title_activity_tutor));
        setTopRightButton(getString(R.string.btn_close_tutor), onCloseClickListener);

        _cbTutor = (CheckBox) findViewById(R.id.cb_tutor);
    }

    private void closeTutor() {
        // The stored flag means "show the tutor", so a ticked box saves false.
        SPHelper.saveShowTutorFlag(this, !_cbTutor.isChecked());
        Intent intent = new Intent(this, CameraActivity.class);
        // With CLEAR_TOP, an existing CameraActivity in the task has the activities above it
        // removed, this tutorial included.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private View.OnClickListener onCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeTutor();
        }
    };

    @Override
    public void onBackPressed() {
        // Back is routed through closeTutor, so it saves the flag and opens the camera instead of
        // just finishing.
        closeTutor();
    }
}
