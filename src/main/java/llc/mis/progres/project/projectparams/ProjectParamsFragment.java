/*
 * Shows the settings area of the current project. It draws a header with the project's title,
 * address and type icon, and three radio tabs. Each tab empties one shared section container and
 * rebuilds it with the team list, a notification switch or the project parameters. The project is
 * read from CurrentProjectHolder when the fragment is constructed, again in onCreateView if it is
 * still null, and again whenever onProjectUpdated or onUsersChanged is called from outside.
 * Opening the team tab starts a projects refresh whose successful result calls back into
 * onUsersChanged, and edit, invite and profile actions are forwarded to a parent MainProjectFlow
 * when there is one.
 */
package llc.mis.progres.project.projectparams;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.EventsLogger;
import llc.mis.progres.MainAppActivity;
import llc.mis.progres.R;
import llc.mis.progres.User;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.db.models.ReProject;
import llc.mis.progres.db.models.ReUser;
import llc.mis.progres.db.models.ReUserNotRegistered;
import llc.mis.progres.project.MainProjectFlow;
import llc.mis.progres.project.ProjectLimitFragment;
import llc.mis.progres.services.FCMService;
import llc.mis.progres.util.RNumbersUtil;
import llc.mis.progres.util.RStringUtils;
import llc.mis.progres.util.RolesUtil;
import llc.mis.progres.util.UsersUtil;

/**
 * Раздел проекта Настройки
 */
public class ProjectParamsFragment extends Fragment {
    static final String TAG = "ProjectParamsFragment";

    /**
     * Tab indexes used by newInstance(int) and the tab field; onCreateView checks the matching
     * radio button, and that button's listener then builds the section.
     */
    public static final int TAB_TEAM = 0;
    public static final int TAB_NOTIFY = 1;
    public static final int TAB_INFO = 2;

    /**
     * Set just before the getProjects request in showTeamList and cleared in its callback whatever
     * the result, so reopening the team tab while a request is pending does not send a second one.
     */
    boolean updatingUsers;

    /**
     * Initial tab to open; a value other than the three TAB_ constants checks none of the buttons
     * in onCreateView, so no section is built there.
     */
    int tab = 0;

    /**
     * The project is captured here; onCreateView reads it again only if this was null.
     */
    public static ProjectParamsFragment newInstance() {
        ProjectParamsFragment fragment = new ProjectParamsFragment();
        fragment.project = CurrentProjectHolder.getInstance().getCurrentUsedProject();
        return fragment;
    }

    public static ProjectParamsFragment newInstance(int tab) {
        ProjectParamsFragment f = new ProjectParamsFragment();
        f.project = CurrentProjectHolder.getInstance().getCurrentUsedProject();
        f.tab = tab;
        return f;
    }

    /**
     * Root view kept so that drawImage can find the icon both during onCreateView and later from
     * onProjectUpdated.
     */
    View currentView;
    ReProject project;
    private TextView projectTitle;
    private TextView projectAddress;
    RadioButton teamList, objectInfo;
    /**
     * Single host for the active tab's content; each show method removes all its children before
     * adding its own section.
     */
    LinearLayout sectionContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.project_info, container, false);
        currentView = view;
        TextView header = view.findViewById(R.id.title_project_params);
        sectionContainer = view.findViewById(R.id.section_container);

        if (project == null) {
            // проект может быть обновлен
            project = CurrentProjectHolder.getInstance().getCurrentUsedProject();
        }

        projectTitle = view.findViewById(R.id.project_title);
        // A null title or address is shown as empty text.
        projectTitle.setText(project.title == null ? "": project.title);

        projectAddress = view.findViewById(R.id.project_address);
        projectAddress.setText(project.address != null ? project.address : "");

        // проект иконка
        drawImage();

        teamList = view.findViewById(R.id.team);
        // Each tab listener acts only when its button becomes checked, so the previous tab being
        // unchecked builds nothing.
        teamList.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showTeamList();
                }
            }
        });

        RadioButton notifications = view.findViewById(R.id.notifications_tab);
        notifications.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showNotificationSettings();
                }
            }
        });

        objectInfo = view.findViewById(R.id.project);
        objectInfo.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showProjectInfo();
                }
            }
        });

        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
            ((MainProjectFlow) getParentFragment()).updateNavMenuStatus(4);
        }

        // Checking a button fires its listener, so the chosen section is built here during view
        // creation; this must come after all three listeners are attached.
        switch (tab) {
            case TAB_TEAM: {
                teamList.setChecked(true);
                break;
            }
            case TAB_NOTIFY: {
                notifications.setChecked(true);
                break;
            }
            case TAB_INFO: {
                objectInfo.setChecked(true);
                break;
            }
        }

        return view;
    }

    /**
     * When the project type yields no drawable, the icon keeps whatever image it already has.
     */
    private void drawImage() {
        ImageView icon = currentView.findViewById(R.id.proj_icon);
        Drawable image = project.getTypeImage(getContext());
        if (image != null) {
            icon.setImageDrawable(image);
        }
    }

    private void showNotificationSettings() {
        // The container is cleared before the context and project checks, so a detached fragment
        // or a missing project ends with an empty section rather than the previous tab's content.
        sectionContainer.removeAllViews();

        if (getContext() == null || project == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View section = inflater.inflate(R.layout.project_notification, sectionContainer, false);

        Switch switchNotify = section.findViewById(R.id.project_notification_switch);
        // The stored state is set before the listener is attached, so loading it does not call
        // setEnabledForProject; each later toggle writes straight to FCMService.
        switchNotify.setChecked(FCMService.getInstance().isEnabledForProject(project));
        switchNotify.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FCMService.getInstance().setEnabledForProject(isChecked, project);
            }
        });

        sectionContainer.addView(section);
    }

    /**
     * Builds the team section from local data: registered members first, then pending invites,
     * then the invite button for owners and managers. It attaches the section and then asks the
     * server for fresh projects and user data.
     */
    private void showTeamList() {
        sectionContainer.removeAllViews();

        if (getContext() == null || project == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View section = inflater.inflate(R.layout.profile_team_section, sectionContainer, false);

        LinearLayout list = section.findViewById(R.id.container);
        final List<ReUser> members = project.getUsers();
        List<ReUserNotRegistered> invites = project.getInvites();
        if (members != null) {
            for (int i = 0; i < members.size(); i++) {
                final ReUser teamMember = members.get(i);

                // Members whose id is listed in deletedUsersIds are still in the list but are
                // hidden by id.
                if (project.deletedUsersIds != null && project.deletedUsersIds.contains(teamMember.id)) {
                    continue;
                }

                View item = inflater.inflate(R.layout.user_item, list, false);
                TextView name = item.findViewById(R.id.username);
                name.setText(teamMember.name);

                // инициалы
                TextView initials = item.findViewById(R.id.initials);
                // The initial is the first character upper-cased; a name that RStringUtils.isEmpty
                // accepts shows a question mark instead.
                if (RStringUtils.isEmpty(teamMember.name)) {
                    initials.setText("?");
                } else {
                    initials.setText(teamMember.name.substring(0,1).toUpperCase());
                }

                // роль в проекте
                String role = UsersUtil.getUserRole(teamMember.id, project.id);
                TextView textRole = item.findViewById(R.id.userrole);
                textRole.setText(role);

                // The divider is hidden only on the last member and only when no invites follow.
                // For example, with 3 members and no invites it is hidden at i = 2; with 1 invite
                // it stays, and that invite's row hides its own divider.
                if (i == members.size() - 1 && (invites == null || invites.size() == 0)) {
                    View line = item.findViewById(R.id.line);
                    line.setVisibility(View.GONE);
                }

                // teamMember is final per iteration, so each row opens its own member's profile;
                // null is passed as the expense.
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                            ((MainProjectFlow) getParentFragment()).showFullScreenTeamMemberProfile(teamMember, null);
                        }
                    }
                });

                list.addView(item);
            }
        }
        // Invites follow the members, and each row shows the phone number and the role name looked
        // up by roleId.
        for (int i = 0; i < invites.size(); i++) {
            final ReUserNotRegistered teamMember = invites.get(i);

            View item = inflater.inflate(R.layout.user_unregistered, list, false);
            TextView phone = item.findViewById(R.id.phone);
            phone.setText(teamMember.phone);

            // роль в проекте
            String role = RolesUtil.getInstance().getRoleNameById(teamMember.roleId);
            TextView textRole = item.findViewById(R.id.userrole);
            textRole.setText(role);

            // The last invite row drops its divider to end the list.
            if (i == invites.size() - 1) {
                View line = item.findViewById(R.id.line);
                line.setVisibility(View.GONE);
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                        ((MainProjectFlow) getParentFragment()).showFullScreenInviteProfile(teamMember);
                    }
                }
            });
            list.addView(item);
        }

        // если я владелец - разрешаю приглашать
        if (User.getInstance().isProjectOwner() || User.getInstance().isProjectManager()) {
            // The button is made visible and given a listener only for owners and managers; for
            // everyone else it keeps its layout visibility.
            View inviteButton = section.findViewById(R.id.invite_button);
            inviteButton.setVisibility(View.VISIBLE);
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guests get the demo dialog first. Otherwise an allowance above zero or
                    // exactly -1 opens the invite screen, and anything else shows the limit
                    // dialog: 0 left shows the limit dialog, while -1 passes the check just like a
                    // positive count.
                    if (User.getInstance().isGuestByName()) {
                        showDemoDialog();
                    } else if (User.getInstance().getInvitesLeft() > 0 || User.getInstance().getInvitesLeft() == -1) {
                        // Общие приглашения
                        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                            ((MainProjectFlow) getParentFragment()).showFullScreenInvite();
                        }
                    } else {
                        // лимит приглашений
                        showLimitDialog();
                    }
                }
            });
        }

        // The section is attached before the network calls, so the list built from local data is
        // visible while they run.
        sectionContainer.addView(section);

        // дополнительно необходимо обновить список участников
        if (!updatingUsers) {
            updatingUsers = true;
            ApiManager.getInstance().getProjects(new ApiRequestCallback() {
                @Override
                public void onApiRequestResult(ApiResponse response) {
                    // The list is rebuilt only on success and only if the team tab is still
                    // checked. Because updatingUsers is cleared only after onUsersChanged returns,
                    // the nested showTeamList does not start another getProjects, which keeps this
                    // from looping.
                    if (ResponseStatus.isSuccess(response.code) && teamList.isChecked()) {
                        onUsersChanged();
                    }
                    updatingUsers = false;
                }
            });
        }
        // User data is requested with no callback each time the team tab is built, independent of
        // updatingUsers.
        ApiManager.getInstance().getUserData(null);
    }

    /**
     * Logs an invites_limit analytics event with the user bundle, then shows ProjectLimitFragment
     * as a dialog tagged project_limit.
     */
    private void showLimitDialog() {
        EventsLogger.getFirebaseAnalytics().logEvent("invites_limit", EventsLogger.createUserEventBundle());
        ProjectLimitFragment fr = new ProjectLimitFragment();
        fr.show(getFragmentManager(), "project_limit");
    }

    /**
     * demoDialog holds the most recently created demo dialog so that the buttons inside its view
     * can dismiss it.
     */
    private Dialog demoDialog, limitDialog;

    /**
     * Builds a new dialog from dialog_demo on each call; the register button dismisses it and
     * opens login, and close only dismisses it.
     */
    private void showDemoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View demoView = inflater.inflate(R.layout.dialog_demo, null, false);
        demoView.findViewById(R.id.dialog_reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (demoDialog != null) {
                    demoDialog.dismiss();
                }
                showLogin();
            }
        });
        demoView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (demoDialog != null) {
                    demoDialog.dismiss();
                }
            }
        });
        builder.setView(demoView);
        demoDialog = builder.create();
        demoDialog.show();
    }

    /**
     * Requires the host activity to be a MainAppActivity.
     */
    private void showLogin() {
        ((MainAppActivity) getActivity()).showLogin();
    }

    // частный случай инфо о проекте
    private TextView rooms, bathrooms, area, ceilingType, wallType, height,
            outer, estateType, repairType, entrances, windows;

    /**
     * Rebuilds the parameters section from the project. Each type field maps a stored code to a
     * localized label through a list of label and code pairs. A code not in the list is shown raw,
     * and an empty code leaves the field as it was inflated.
     */
    private void showProjectInfo() {
        sectionContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View view = inflater.inflate(R.layout.project_params_overview, sectionContainer, false);
        rooms = view.findViewById(R.id.rooms_field);
        rooms.setText("" + project.rooms);
        bathrooms = view.findViewById(R.id.bathrooms_field);
        bathrooms.setText("" + project.bathrooms);
        area = view.findViewById(R.id.area_field);
        // Area is shown only when it is finite, formatted by RNumbersUtil.getSingleDigitDouble;
        // NaN or infinity leaves the field as it was inflated.
        if (!Double.isNaN(project.area) && !Double.isInfinite(project.area)) {
            area.setText("" + RNumbersUtil.getSingleDigitDouble(project.area));
        }
        height = view.findViewById(R.id.height_field);
        height.setText("" + project.height);
        entrances = view.findViewById(R.id.entrances_field);
        entrances.setText("" + project.entrances);

        windows = view.findViewById(R.id.windows_field);
        windows.setText("" + project.windows);

        outer= view.findViewById(R.id.outer_field);
        // The outer field shows the balconies count.
        outer.setText("" + project.balconies);

        // Тип стен
        wallType = view.findViewById(R.id.wall_type);
        // Each pair is a display label at index 0 and a stored code at index 1; matching compares
        // index 1 exactly, case included.
        List<String[]> wallTypes = new ArrayList<>();
        wallTypes.add(new String[]{getString(R.string.wall_type_1), "brick"});
        wallTypes.add(new String[]{getString(R.string.wall_type_2), "gas_silicate"});
        wallTypes.add(new String[]{getString(R.string.wall_type_3), "concrete"});
        wallTypes.add(new String[]{getString(R.string.wall_type_4), "concrete_brick"});
        wallTypes.add(new String[]{getString(R.string.wall_type_5), "wood"});
        wallTypes.add(new String[]{getString(R.string.wall_type_6), "drywall"});
        wallTypes.add(new String[]{getString(R.string.wall_type_7), "other"});

        if (!RStringUtils.isEmpty(project.wallType)) {
            boolean found = false;
            for (int i = 0; i < wallTypes.size(); i++) {
                // For example, a wallType of "concrete" matches the third pair and shows
                // wall_type_3, while "stone" matches nothing and is shown as is.
                if (wallTypes.get(i)[1].equals(project.wallType)) {
                    wallType.setText(wallTypes.get(i)[0]);
                    found = true;
                    break;
                }
            }
            if (!found) {
                wallType.setText(project.wallType);
            }
        }

        // Тип потолков
        ceilingType = view.findViewById(R.id.ceiling_type);
        List<String[]> ceilingTypes = new ArrayList<>();
        // "concrete" and "wood" also appear among the wall codes, but each list is matched only
        // against its own project field.
        ceilingTypes.add(new String[]{getString(R.string.ceiling_type_1), "concrete"});
        ceilingTypes.add(new String[]{getString(R.string.ceiling_type_2), "wood"});
        ceilingTypes.add(new String[]{getString(R.string.ceiling_type_3), "metalwork"});
        ceilingTypes.add(new String[]{getString(R.string.ceiling_type_4), "other"});
        if (!RStringUtils.isEmpty(project.ceilingType)) {
            boolean found = false;
            for (int i = 0; i < ceilingTypes.size(); i++) {
                if (ceilingTypes.get(i)[1].equals(project.ceilingType)) {
                    ceilingType.setText(ceilingTypes.get(i)[0]);
                    found = true;
                    break;
                }
            }
            if (!found) {
                ceilingType.setText(project.ceilingType);
            }
        }

        // Вид работ
        repairType = view.findViewById(R.id.repair_type);
        List<String[]> repairTypes = new ArrayList<>();
        repairTypes.add(new String[]{getString(R.string.repair_type_1), "overhaul"});
        repairTypes.add(new String[]{getString(R.string.repair_type_2), "cosmetic"});
        repairTypes.add(new String[]{getString(R.string.repair_type_3), "small"});
        repairTypes.add(new String[]{getString(R.string.repair_type_4), "decoration"});
        if (!RStringUtils.isEmpty(project.repairType)) {
            boolean found = false;
            for (int i = 0; i < repairTypes.size(); i++) {
                if (repairTypes.get(i)[1].equals(project.repairType)) {
                    repairType.setText(repairTypes.get(i)[0]);
                    found = true;
                    break;
                }
            }
            if (!found) {
                repairType.setText(project.repairType);
            }
        }

        // Estate type uses the same lookup with only two codes.
        estateType = view.findViewById(R.id.estate_type);
        List<String[]> estateTypes = new ArrayList<>();
        estateTypes.add(new String[]{getString(R.string.estate_type_1), "new"});
        estateTypes.add(new String[]{getString(R.string.estate_type_2), "secondary"});
        if (!RStringUtils.isEmpty(project.estateType)) {
            boolean found = false;
            for (int i = 0; i < estateTypes.size(); i++) {
                if (estateTypes.get(i)[1].equals(project.estateType)) {
                    estateType.setText(estateTypes.get(i)[0]);
                    found = true;
                    break;
                }
            }
            if (!found) {
                estateType.setText(project.estateType);
            }
        }

        // поиск кнопки сменить
        if (User.getInstance().isProjectOwner() || User.getInstance().isProjectManager()) {
            // Owners and managers get the change button wired to the project edit screen; for
            // everyone else it is removed from the layout.
            View button = view.findViewById(R.id.change);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                        ((MainProjectFlow) getParentFragment()).showFullscreenProjectEdit();
                    }
                }
            });
        } else {
            // прячем кнопку
            View button = view.findViewById(R.id.change);
            button.setVisibility(View.GONE);
        }

        TextView textCurrency = view.findViewById(R.id.currency_field);
        // Currency and language text come directly from the project model.
        textCurrency.setText(project.getCurrencyString());

        TextView textLang = view.findViewById(R.id.lang_field);
        textLang.setText(project.getLang());

        sectionContainer.addView(view);
    }

    /**
     * Called from outside when the project changes. It re-reads the project, refreshes the header
     * and rebuilds the info section whichever tab is checked, and it needs the header views
     * created in onCreateView.
     */
    public void onProjectUpdated() {
        project = CurrentProjectHolder.getInstance().getCurrentUsedProject();
        projectTitle.setText(project.title == null ? "": project.title);
        projectAddress.setText(project.address != null ? project.address : "");
        drawImage();
        showProjectInfo();
    }

    /**
     * Also reached from the getProjects callback in showTeamList. It re-reads the project and
     * rebuilds the list only while the team tab is checked; if any invites exist it also has the
     * project check for unregistered users.
     */
    public void onUsersChanged() {
        project = CurrentProjectHolder.getInstance().getCurrentUsedProject();
        List<ReUserNotRegistered> invites = project.getInvites();
        if (teamList.isChecked()) {
            showTeamList();
            if (invites.size() > 0) {
                showSendInvite();
            }
        }
    }

    /**
     * Uses the holder's current project rather than the field, together with this fragment's
     * FragmentManager.
     */
    private void showSendInvite() {
        CurrentProjectHolder.getInstance().getCurrentUsedProject().checkForUnregisteredUsers(getFragmentManager());
    }
}
