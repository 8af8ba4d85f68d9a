/*
 * Shows the signed-in user's name, phone and uppercased first initial with a logout button, while
 * projects load in the background. If the load succeeds with at least one project, the activity
 * switches to its logged-in screen, and a single project is first made the selected one. The
 * fragment registers itself as MainAppActivity's static back listener, and back finishes the
 * activity.
 */
package llc.mis.progres.project;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import llc.mis.progres.MainAppActivity;
import llc.mis.progres.OnBackPressedListener;
import llc.mis.progres.R;
import llc.mis.progres.User;
import llc.mis.progres.api.ProjectLoader;
import llc.mis.progres.db.models.ReProject;
import llc.mis.progres.util.RStringUtils;

public class ZeroWorkerScreen extends Fragment implements OnBackPressedListener {

    public static ZeroWorkerScreen newInstance() {
        return new ZeroWorkerScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.zero_worker_screen, container, false);

        v.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    ((MainAppActivity) getActivity()).logout();
                }
            }
        });

        String name = User.getInstance().getName();

        TextView nameText = v.findViewById(R.id.username);
        nameText.setText(name);

        ((TextView) v.findViewById(R.id.userphone)).setText(User.getInstance().getPhone());

        TextView userImage = v.findViewById(R.id.initials);
        // The initial is the first character of the name in upper case; an empty name leaves it
        // blank.
        if (!RStringUtils.isEmpty(name)) {
            userImage.setText(User.getInstance().getName().substring(0, 1).toUpperCase());
        } else {
            userImage.setText("");
        }

        if (getActivity() != null && getActivity() instanceof MainAppActivity) {
            // The listener is a static field on MainAppActivity, so this fragment answers back
            // presses until another listener is set.
            MainAppActivity.onBackPressedListener = this;
        }

        // making the panel white theme
        if (getActivity() != null && getActivity() instanceof MainAppActivity) {
            ((MainAppActivity) getActivity()).setStatusBarColor(getResources().getColor(R.color.white));
        }

        ProjectLoader projectLoader = new ProjectLoader(null, true, new ProjectLoader.ProjectLoaderCallback() {
            @Override
            public void onProjectsLoaded(ArrayList<ReProject> projects, boolean success) {

                // A failed load or an empty project list leaves this screen in place.
                if (success && projects.size() > 0) {
                    if (projects.size() == 1) {
                        if (projects.get(0) != null) {
                            // the only project becomes the selected one
                            User.getInstance().setCurrentSelectedProjectId(projects.get(0).id);
                        }
                    }

                    if (getActivity() != null && getActivity() instanceof MainAppActivity) {
                        ((MainAppActivity) getActivity()).showLoggedInScreen();
                    }
                }
            }
        });
        projectLoader.start();

        return v;
    }

    @Override
    public boolean OnBackPressedEvent() {
        // Back closes the whole activity; false is returned only when the fragment is detached.
        if (getActivity() != null) {
            getActivity().finish();
            return true;
        }
        return false;
    }
}
