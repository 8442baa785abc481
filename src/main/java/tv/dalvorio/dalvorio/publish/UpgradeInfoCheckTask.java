/*
 * Checks for a newer release in the background. Back on the activity, it hides the progress
 * display and either toasts that the app is current or prompts an upgrade with the change log
 * appended.
 */
package tv.dalvorio.dalvorio.publish;

import android.widget.Toast;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.activity.BaseActivity;
import tv.dalvorio.dalvorio.utils.RefTask;

public class UpgradeInfoCheckTask extends RefTask<BaseActivity, Void, UpgradeInfo> {


    public UpgradeInfoCheckTask(BaseActivity baseActivity) {
        super(baseActivity);
    }

    @Override
    protected UpgradeInfo doInBackground(Void... voids) {
        FirRetriever retriever = new FirRetriever();
        retriever.setSegments(Integer.MAX_VALUE);
        return retriever.retrieve();
    }

    @Override
    protected void onResultWithValidInstance(BaseActivity at, UpgradeInfo result) {
        super.onResultWithValidInstance(at, result);

        at.hideProgress();
        if (result == null) {
            Toast.makeText(at, "您已经安装了最新版的开拍", Toast.LENGTH_SHORT).show();
        } else {
            at.promptUpgrade(result.version,
                    at.getString(R.string.fx_man_update_prompt) + "\n" + result.changeLog,
                    result.url);
        }
    }
}
