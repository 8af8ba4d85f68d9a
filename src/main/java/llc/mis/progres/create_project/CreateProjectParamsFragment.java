/*
 * Collects a renovation project's parameters on one screen and either creates a new project or
 * updates an existing one through ApiManager. onCreateView resolves the project (set directly, or
 * looked up by the "project_id" argument), and initUI then wires the fields, the dropdowns and the
 * save button. Each dropdown entry pairs a shown label with a code, and the chosen* fields hold
 * the codes that get sent. Edits to the title, address and area, and each tap on a type box,
 * re-run validateRequiredFields to enable or disable saving. Every request reports back to the
 * shared apiCallback, which ends by handing the project to the parent flow.
 */
package llc.mis.progres.create_project;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.mynameismidori.currencypicker.CurrencyPicker;
import com.mynameismidori.currencypicker.CurrencyPickerListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.EventsLogger;
import llc.mis.progres.R;
import llc.mis.progres.ReparoApplication;
import llc.mis.progres.User;
import llc.mis.progres.adapters.ProjectParamsDropdownAdapter;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ProjectLoader;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.db.models.ReProject;
import llc.mis.progres.project.MainProjectFlow;
import llc.mis.progres.util.DialogUtils;
import llc.mis.progres.util.KeyboardUtil;
import llc.mis.progres.util.RNumbersUtil;
import llc.mis.progres.util.RStringUtils;
import llc.mis.progres.widgets.RoundedBlueTextView;

public class CreateProjectParamsFragment extends Fragment {

	static final String TAG = CreateProjectParamsFragment.class.getSimpleName();

	/**
	 * Null in create mode. It is set by newInstance(project), restored in onCreateView, or
	 * replaced by the server's project once a create request succeeds.
	 */
	ReProject project;

	TextView expandCollapseIcon;
	RoundedBlueTextView saveButton;

	private EditText titleField;
	private EditText rooms;
	private EditText bathrooms;
	private EditText height;
	private EditText area;
	private EditText windows;
	private EditText entrances;
	private EditText outer;
	private EditText address;

	private AutoCompleteTextView wallType;
	private AutoCompleteTextView repairType;
	private AutoCompleteTextView estateType;
	private AutoCompleteTextView ceilingType;
	private AutoCompleteTextView currency;
	private AutoCompleteTextView langDropDown;

	/**
	 * These hold codes such as "brick" or "overhaul", not the shown labels, and are null until
	 * something is picked or prefilled. The getters pass them straight into the API calls.
	 */
	String chosenWallType;
	String chosenRepairType;
	String chosenEstateType;
	String chosenCeilingType;
	String chosenCurrency;
	String chosenLang;

	View typeFlat;
	View typeHouse;
	View typeOffice;
	View typeOther;
	/**
	 * Holds one of "flat", "house", "office" or "other". initUI sets it to "flat" when nothing
	 * else has set it.
	 */
	String projectType;

	/**
	 * Each entry is {label shown to the user, code sent to the server}. Both lists are kept as
	 * fields, while the other lists stay local to initUI.
	 */
	List<String[]> wallData;
	List<String[]> ceilingData;

	private View loadingContainer;
	private ProgressBar loadingBar;

	private boolean expandedParams;
	/**
	 * Set while the area watcher rewrites the text, because setText and append fire onTextChanged
	 * again and would otherwise recurse.
	 */
	private boolean changingAreaText;
	private View additionalParams;

	private long currentLoadingStage;
	/**
	 * Concurrent FIFO of stage ids; loadWorks takes the head and asks for that stage's works.
	 */
	private Queue<Long> stagesQueue = new ConcurrentLinkedQueue<>();

/**
 * Shared by the title, area and address fields, so the save button follows the required fields
 * after every edit.
 */
TextWatcher buttonToggler = new TextWatcher() {
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	public void afterTextChanged(Editable s) {
		if (validateRequiredFields()) {
			saveButton.setActivatable(true);
		} else {
			saveButton.setActivatable(false);
		}
	}
};

/**
 * The project and its type are set straight on the instance; the project's id also goes into the
 * arguments, so a fragment rebuilt by the system finds it again. A non-null project switches the
 * screen to edit mode (update request, back button, prefilled fields).
 */
public static CreateProjectParamsFragment newInstance(ReProject project) {
	CreateProjectParamsFragment instance = new CreateProjectParamsFragment();
	instance.project = project;
	instance.projectType = project.projectType;
	Bundle args = new Bundle();
	args.putLong("project_id", project.id);
	instance.setArguments(args);
	return instance;
}

/**
 * Fragments need a public no-argument constructor so the system can recreate them. State set on
 * fields is then lost and gets recovered from the arguments in onCreateView.
 */
public CreateProjectParamsFragment() {

}

/**
 * Create mode: there are no arguments, so project stays null and the save button sends
 * createProject.
 */
public static CreateProjectParamsFragment newInstance() {
	return new CreateProjectParamsFragment();
}

public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View view = inflater.inflate(R.layout.project_params, container, false);
	// This runs only on an instance that lost its fields but still has arguments, such as one
	// rebuilt by the system. If the holder no longer knows the id, project stays null and the
	// screen acts as in create mode.
	if (project == null && getArguments() != null) {
		project = CurrentProjectHolder.getInstance().getProjectById(getArguments().getLong("project_id"));
		projectType = project != null ? project.projectType : null;
	}
	initUI(view);
	return view;
}

/**
 * saveButton is looked up partway down, while the prefill block comes last. That block calls
 * setText and performClick, which fire the watchers and type listeners that call saveButton, so
 * the order must stay.
 */
private void initUI(final View contentView) {
	titleField = contentView.findViewById(R.id.project_title);
	titleField.addTextChangedListener(buttonToggler);

	typeFlat = contentView.findViewById(R.id.type_flat);
	typeHouse = contentView.findViewById(R.id.type_house);
	typeOffice = contentView.findViewById(R.id.type_office);
	typeOther = contentView.findViewById(R.id.type_other);

	additionalParams = contentView.findViewById(R.id.additional_params);

	final Drawable whiteObj = getResources().getDrawable(R.drawable.bg_white_rounded_box);
	final Drawable selectedObj = getResources().getDrawable(R.drawable.bg_white_rounded_blue_stroked);

	// Create-mode default: "flat" is highlighted. In edit mode projectType is already set, so no
	// box is highlighted here; the prefill block highlights one later with performClick.
	if (projectType == null) {
		projectType = "flat";
		typeHouse.setBackgroundDrawable(whiteObj);
		typeOffice.setBackgroundDrawable(whiteObj);
		typeOther.setBackgroundDrawable(whiteObj);
		typeFlat.setBackgroundDrawable(selectedObj);
	}

	// Each type box sets projectType, highlights only itself and re-checks the save button,
	// because projectType is one of the required fields.
	typeFlat.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View v) {
			projectType = "flat";
			typeHouse.setBackgroundDrawable(whiteObj);
			typeOffice.setBackgroundDrawable(whiteObj);
			typeOther.setBackgroundDrawable(whiteObj);

			typeFlat.setBackgroundDrawable(selectedObj);
			if (validateRequiredFields()) {
				saveButton.setActivatable(true);
			} else {
				saveButton.setActivatable(false);
			}
		}
	});

	typeHouse.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View v) {
			projectType = "house";
			typeHouse.setBackgroundDrawable(selectedObj);
			typeOffice.setBackgroundDrawable(whiteObj);
			typeOther.setBackgroundDrawable(whiteObj);
			typeFlat.setBackgroundDrawable(whiteObj);
			if (validateRequiredFields()) {
				saveButton.setActivatable(true);
			} else {
				saveButton.setActivatable(false);
			}
		}
	});

	typeOffice.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View v) {
			projectType = "office";
			typeHouse.setBackgroundDrawable(whiteObj);
			typeOffice.setBackgroundDrawable(selectedObj);
			typeOther.setBackgroundDrawable(whiteObj);
			typeFlat.setBackgroundDrawable(whiteObj);
			if (validateRequiredFields()) {
				saveButton.setActivatable(true);
			} else {
				saveButton.setActivatable(false);
			}
		}
	});

	typeOther.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View v) {
			projectType = "other";
			typeHouse.setBackgroundDrawable(whiteObj);
			typeOffice.setBackgroundDrawable(whiteObj);
			typeOther.setBackgroundDrawable(selectedObj);
			typeFlat.setBackgroundDrawable(whiteObj);
			if (validateRequiredFields()) {
				saveButton.setActivatable(true);
			} else {
				saveButton.setActivatable(false);
			}
		}
	});

	expandCollapseIcon = contentView.findViewById(R.id.expand_collapse_icon);
	contentView.findViewById(R.id.expand_collapse).setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View v) {
			toggleExpandedParams();
		}
	});

	// Tapping the field hides the keyboard and opens the list. Picking an item writes its label
	// into the field and its code into chosenRepairType.
	repairType = contentView.findViewById(R.id.repair_type);
	final List<String[]> repairData = new ArrayList<>();
	repairData.add(new String[]{getString(R.string.repair_type_1), "overhaul"});
	repairData.add(new String[]{getString(R.string.repair_type_2), "cosmetic"});
	repairData.add(new String[]{getString(R.string.repair_type_3), "small"});
	repairData.add(new String[]{getString(R.string.repair_type_4), "decoration"});
	ProjectParamsDropdownAdapter repairTypeAdapter = new ProjectParamsDropdownAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, repairData);
	repairType.setAdapter(repairTypeAdapter);
	repairType.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (getActivity() != null) {
				KeyboardUtil.hideSoftKeyboard(getActivity());
			}
			repairType.showDropDown();
		}
	});
	repairType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			repairType.dismissDropDown();
			repairType.setText(repairData.get(position)[0]);
			chosenRepairType = repairData.get(position)[1];
		}
	});
	// Finds the label for the stored code. An unknown code leaves the field blank and
	// chosenRepairType null at this point.
	if (project != null && !RStringUtils.isEmpty(project.repairType)) {
		for (int i = 0; i < repairData.size(); i++) {
			if (repairData.get(i)[1].equals(project.repairType)) {
				repairType.setText(repairData.get(i)[0]);
				chosenRepairType = project.repairType;
			}
		}
	}

	// Same label/code pattern, with two estate kinds.
	estateType = contentView.findViewById(R.id.estate_type);
	final List<String[]> estateData = new ArrayList<>();
	estateData.add(new String[]{getString(R.string.estate_type_1), "new"});
	estateData.add(new String[]{getString(R.string.estate_type_2), "secondary"});
	ProjectParamsDropdownAdapter estateTypeAdapter = new ProjectParamsDropdownAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, estateData);
	estateType.setAdapter(estateTypeAdapter);
	estateType.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (getActivity() != null) {
				KeyboardUtil.hideSoftKeyboard(getActivity());
			}
			estateType.showDropDown();
		}
	});
	estateType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			estateType.dismissDropDown();
			estateType.setText(estateData.get(position)[0]);
			chosenEstateType = estateData.get(position)[1];
		}
	});
	if (project != null && !RStringUtils.isEmpty(project.estateType)) {
		for (int i = 0; i < estateData.size(); i++) {
			if (estateData.get(i)[1].equals(project.estateType)) {
				estateType.setText(estateData.get(i)[0]);
				chosenEstateType = project.estateType;
			}
		}
	}

	// Same pattern; the list is a field so other methods can reach it.
	wallType = contentView.findViewById(R.id.wall_type);
	wallData = new ArrayList<>();
	wallData.add(new String[]{getString(R.string.wall_type_1), "brick"});
	wallData.add(new String[]{getString(R.string.wall_type_2), "gas_silicate"});
	wallData.add(new String[]{getString(R.string.wall_type_3), "concrete"});
	wallData.add(new String[]{getString(R.string.wall_type_4), "concrete_brick"});
	wallData.add(new String[]{getString(R.string.wall_type_5), "wood"});
	wallData.add(new String[]{getString(R.string.wall_type_6), "drywall"});
	wallData.add(new String[]{getString(R.string.wall_type_7), "other"});
	ProjectParamsDropdownAdapter wallTypeAdapter = new ProjectParamsDropdownAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, wallData);
	wallType.setAdapter(wallTypeAdapter);
	wallType.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (getActivity() != null) {
				KeyboardUtil.hideSoftKeyboard(getActivity());
			}
			wallType.showDropDown();
		}
	});
	wallType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			wallType.dismissDropDown();
			wallType.setText(wallData.get(position)[0]);
			chosenWallType = wallData.get(position)[1];
		}
	});
	if (project != null && !RStringUtils.isEmpty(project.wallType)) {
		for (int i = 0; i < wallData.size(); i++) {
			if (wallData.get(i)[1].equals(project.wallType)) {
				wallType.setText(wallData.get(i)[0]);
				chosenWallType = project.wallType;
			}
		}
	}

	// Same pattern. Some codes, such as "concrete", "wood" and "other", also appear in the wall
	// list but are stored separately.
	ceilingType = contentView.findViewById(R.id.ceiling_type);
	ceilingData = new ArrayList<>();
	ceilingData.add(new String[]{getString(R.string.ceiling_type_1), "concrete"});
	ceilingData.add(new String[]{getString(R.string.ceiling_type_2), "wood"});
	ceilingData.add(new String[]{getString(R.string.ceiling_type_3), "metalwork"});
	ceilingData.add(new String[]{getString(R.string.ceiling_type_4), "other"});
	ProjectParamsDropdownAdapter ceilingTypeAdapter = new ProjectParamsDropdownAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, ceilingData);
	ceilingType.setAdapter(ceilingTypeAdapter);
	ceilingType.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (getActivity() != null) {
				KeyboardUtil.hideSoftKeyboard(getActivity());
			}
			ceilingType.showDropDown();
		}
	});
	ceilingType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ceilingType.dismissDropDown();
			ceilingType.setText(ceilingData.get(position)[0]);
			chosenCeilingType = ceilingData.get(position)[1];
		}
	});
	if (project != null && !RStringUtils.isEmpty(project.ceilingType)) {
		for (int i = 0; i < ceilingData.size(); i++) {
			if (ceilingData.get(i)[1].equals(project.ceilingType)) {
				ceilingType.setText(ceilingData.get(i)[0]);
				chosenCeilingType = project.ceilingType;
			}
		}
	}

	loadingContainer = contentView.findViewById(R.id.loading_container);
	rooms = contentView.findViewById(R.id.rooms_field);
	bathrooms = contentView.findViewById(R.id.bathrooms_field);
	height = contentView.findViewById(R.id.height_field);
	area = contentView.findViewById(R.id.area_field);
	// Area is required, so it gets the shared validity watcher as well as the formatter below.
	area.addTextChangedListener(buttonToggler);
	// When the text holds a dot and does not end with one, it is reformatted through
	// RNumbersUtil.getSingleDigitDouble after spaces are removed. For example, "12." is left alone
	// so the user can type the digit, but "12.5" is rewritten. Clearing the text and then calling
	// append leaves the cursor at the end.
	area.addTextChangedListener(new TextWatcher() {
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!changingAreaText && s.length() > 0 && !s.toString().endsWith(".") && s.toString().contains(".")) {
				changingAreaText = true;
				final String visibleDecimal = RNumbersUtil.getSingleDigitDouble(Double.parseDouble(s.toString().replace(" ", "")));
				area.setText("");
				area.append(visibleDecimal);
				changingAreaText = false;
			}
		}

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override public void afterTextChanged(Editable s) {}
	});
	windows = contentView.findViewById(R.id.windows_field);
	entrances = contentView.findViewById(R.id.entrances_field);
	outer = contentView.findViewById(R.id.outer_field);
	address = contentView.findViewById(R.id.address_field);
	address.addTextChangedListener(buttonToggler);

	// Currency opens the picker dialog instead of a dropdown list.
	currency = contentView.findViewById(R.id.currency);
	currency.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (getActivity() != null) {
				KeyboardUtil.hideSoftKeyboard(getActivity());
			}
			showCurrencyPicker();
		}
	});

	// These codes use the same "ru_RU" / "en_US" form as the locale string read when saving.
	final List<String[]> langs = new ArrayList<>();
	langs.add(new String[]{getString(R.string.lang_ru), "ru_RU"});
	langs.add(new String[]{getString(R.string.lang_enUS), "en_US"});
	ProjectParamsDropdownAdapter langAdapter = new ProjectParamsDropdownAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, langs);
	langDropDown = contentView.findViewById(R.id.lang);
	langDropDown.setAdapter(langAdapter);
	langDropDown.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (getActivity() != null) {
				KeyboardUtil.hideSoftKeyboard(getActivity());
			}
			langDropDown.showDropDown();
		}
	});
	langDropDown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			langDropDown.dismissDropDown();
			langDropDown.setText(langs.get(position)[0]);
			chosenLang = langs.get(position)[1];
		}
	});

	saveButton = contentView.findViewById(R.id.next);
	// Starts inactive. Only validateRequiredFields, called through the listeners, turns it on.
	saveButton.setActivatable(false);
	saveButton.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (getActivity() != null) {
				KeyboardUtil.hideSoftKeyboard(getActivity());
			}
			// The loading overlay stays up until apiCallback or the project loader hides it.
			showLoading(true);

			// The app's first configured locale as a string, for example "en_US". Only the create
			// branch uses it, to fill defaults.
			final String lang = ReparoApplication.getInstance().getResources().getConfiguration().getLocales().get(0).toString();
			// Edit mode: the new type is saved locally first, then every field is sent.
			// getCurrency and getLang fall back to the project's stored values when nothing was
			// picked.
			if (project != null) {
				project.projectType = projectType;
				project.saveToDb();
				ApiManager.getInstance().updateProject(
					project.id,
					getTitle(), projectType,
					getRoomsCount(),
					getBathroomsCount(),
					getEntrances(),
					getHeight(),
					getArea(),
					getWindows(),
					getOuter(),
					getAddress(),
					getWallType(),
					getRepairType(),
					getEstateType(),
					getCeilingType(),
					getCurrency(),
					getLang(),
					apiCallback
				);
			} else {
				// Create mode: an unpicked language becomes the locale string, even one outside
				// the langs list. An unpicked currency follows that locale: "ru_RU" gives RUB,
				// "en_US" gives USD, and anything else, for example "de_DE", gives "CU".
				if (chosenLang == null) {
					chosenLang = lang;
				}
				if (chosenCurrency == null) {
					switch (lang) {
						case "ru_RU": chosenCurrency = "RUB"; break;
						case "en_US": chosenCurrency = "USD"; break;
						default: chosenCurrency = "CU";
					}
				}
				ApiManager.getInstance().createProject(
					getTitle(), projectType,
					getRoomsCount(),
					getBathroomsCount(),
					getEntrances(),
					getHeight(),
					getArea(),
					getWindows(),
					getOuter(),
					getAddress(),
					getWallType(),
					getRepairType(),
					getEstateType(),
					getCeilingType(),
					chosenCurrency,
					chosenLang,
					apiCallback
				);
			}
		}
	});

	// Edit mode only: adds the back button, shows the top bar and prefills every field. This runs
	// after saveButton exists, because the setText and performClick calls fire the validity
	// checks.
	if (project != null) {
		contentView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (getActivity() != null) {
					getActivity().onBackPressed();
				}
			}
		});
		contentView.findViewById(R.id.top_container).setVisibility(View.VISIBLE);
		titleField.setText(project.title);
		// performClick reuses the type listeners to highlight the box, set projectType and
		// re-check the button. A type outside the four values highlights nothing.
		if (!RStringUtils.isEmpty(project.projectType) && project.projectType.equals("flat")) {
			typeFlat.performClick();
		} else if (!RStringUtils.isEmpty(project.projectType) && project.projectType.equals("house")) {
			typeHouse.performClick();
		} else if (!RStringUtils.isEmpty(project.projectType) && project.projectType.equals("office")) {
			typeOffice.performClick();
		} else if (!RStringUtils.isEmpty(project.projectType) && project.projectType.equals("other")) {
			typeOther.performClick();
		}
		address.setText(project.address);
		rooms.setText("" + project.rooms);
		bathrooms.setText("" + project.bathrooms);
		height.setText("" + project.height);
		// Formatted through the same helper the area watcher uses.
		area.setText(RNumbersUtil.getSingleDigitDouble(project.area));

		// Unlike the matching loops above, these lines copy the stored code even when it matches
		// no entry. Such a code is sent back unchanged while its field shows empty text.
		chosenWallType = project.wallType;
		wallType.setText(getReadableType(wallData, project.wallType));

		chosenRepairType = project.repairType;
		repairType.setText(getReadableType(repairData, project.repairType));

		chosenEstateType = project.estateType;
		estateType.setText(getReadableType(estateData, project.estateType));

		chosenCeilingType = project.ceilingType;
		ceilingType.setText(getReadableType(ceilingData, project.ceilingType));

		outer.setText("" + project.balconies);
		windows.setText("" + project.windows);
		entrances.setText("" + project.entrances);
		currency.setText(project.getCurrencyString());
		langDropDown.setText(project.getLang());
	}
}

/**
 * Linear search for the label of a code. A null, empty or unknown code gives "".
 */
private String getReadableType(List<String[]> data, String code) {
	if (code != null && !code.equals("")) {
		for (String[] item : data) {
			if (item[1].equals(code)) {
				return item[0];
			}
		}
	}
	return "";
}

/**
 * Flips the flag. Expanded shows "-" with the extra block visible; collapsed shows "+" with it
 * GONE, so the block takes no space.
 */
private void toggleExpandedParams() {
	KeyboardUtil.hideSoftKeyboard(getActivity());
	expandedParams = !expandedParams;
	if (expandedParams) {
		expandCollapseIcon.setText("-");
		additionalParams.setVisibility(View.VISIBLE);
	} else {
		expandCollapseIcon.setText("+");
		additionalParams.setVisibility(View.GONE);
	}
}

/**
 * A project needs a title, a type, an address and non-empty area text that parses to a finite
 * number. Since getArea already maps NaN or infinity to 0, an area of "0" passes. For example,
 * title "Flat", address "Main st" and area "" gives false, and area "45" makes it true.
 */
private boolean validateRequiredFields() {
	if (RStringUtils.isEmpty(getTitle())) {
		return false;
	}
	if (RStringUtils.isEmpty(projectType)) {
		return false;
	}
	if (RStringUtils.isEmpty(getAddress())) {
		return false;
	}
	if (RStringUtils.isEmpty(area.getText().toString()) || Double.isInfinite(getArea()) || Double.isNaN(getArea())) {
		return false;
	}
	return true;
}

/**
 * The picked code goes into chosenCurrency and the field shows "code - name", for example "EUR -
 * Euro". The dialog closes itself from the listener.
 */
private void showCurrencyPicker() {
	final CurrencyPicker picker = CurrencyPicker.newInstance("Select Currency");  // dialog title
	picker.setListener(new CurrencyPickerListener() {
		@Override public void onSelectCurrency(String name, String code, String symbol, int flagDrawableResID) {
			chosenCurrency = code;
			final String currencyString = code + " - " + name;
			currency.setText(currencyString);
			picker.dismiss();
		}
	});
	picker.show(getFragmentManager(), "CURRENCY_PICKER");
}

/**
 * One callback serves every request this screen makes and dispatches on requestType. Request types
 * it does not handle are ignored.
 */
ApiRequestCallback apiCallback = new ApiRequestCallback() {
	public void onApiRequestResult(final ApiResponse response) {
		if (response.requestType == ApiManager.CREATE_PROJECT_REQUEST) {
			if (ResponseStatus.isSuccess(response.code)) {
				// On success, extra carries the created ReProject. The code logs two analytics
				// events, registers the project as created and current, then loads its data with
				// ProjectLoader before moving on.
				if (response.extra != null) {
					EventsLogger.getFbLogger().logEvent("EVENT_NAME_ACHIEVED_LEVEL", EventsLogger.createUserEventBundle());
					EventsLogger.getFirebaseAnalytics().logEvent("create_project", EventsLogger.createUserEventBundle());
					project = (ReProject) response.extra;
					CurrentProjectHolder.getInstance().addCreatedProject(project);
					CurrentProjectHolder.getInstance().setCurrentUsedProject(project);
					ProjectLoader loader = new ProjectLoader(project, new ProjectLoader.ProjectLoaderCallback() {
						// If exactly one non-null project comes back, its id becomes the user's
						// selected project. The screen moves to invites only when loading
						// succeeded; otherwise it just hides the overlay.
						@Override public void onProjectsLoaded(ArrayList<ReProject> projects, boolean success) {
							if (projects.size() == 1 && projects.get(0) != null) {
								User.getInstance().setCurrentSelectedProjectId(projects.get(0).id);
							}
							showLoading(false);
							if (success) {
								moveToInvites();
							}
						}
					});
					loader.start();
				} else {
					showLoading(false);
					Snackbar.make(getView(), getString(R.string.failed_creating_project), 4000).show();
				}
			} else if (getView() != null) {
				showLoading(false);
                if (response.message != null && response.message.contains("limit exceeded")) {
                    DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.failed_creating_project_limit));
                } else {
                    DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.failed_creating_project));
                }
			}
		} else if (response.requestType == ApiManager.UPDATE_PROJECT_REQUEST) {
			// After an update, the MainProjectFlow parent is notified only on success. Whatever
			// the result, a project with no stages then goes on to the invite step.
			showLoading(false);
			if (ResponseStatus.isSuccess(response.code)) {
				if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
					((MainProjectFlow) getParentFragment()).onProjectUpdated();
				}
			} else if (getView() != null) {
				DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.failed_updating_project_data));
			}
			if (project.stages == null || project.stages.size() == 0) {
				moveToInvites();
			}
		}
	}
};

/**
 * Hands the project to the CreateProjectFlow parent's data holder and opens its invite step. Under
 * any other parent it only hides the overlay.
 */
private void moveToInvites() {
	showLoading(false);
	if (getParentFragment() != null && getParentFragment() instanceof CreateProjectFlow) {
		((CreateProjectFlow) getParentFragment()).dataHolder.project = project;
		((CreateProjectFlow) getParentFragment()).showInviteUsers();
	}
}

/**
 * The works response comes back through apiCallback like the other requests.
 */
private void loadWorks() {
	currentLoadingStage = stagesQueue.poll();
	ApiManager.getInstance().getStageWorks(currentLoadingStage, apiCallback);
}

private void showLoading(boolean show) {
	if (show) {
		loadingContainer.setVisibility(View.VISIBLE);
	} else {
		loadingContainer.setVisibility(View.GONE);
	}
}

private String getTitle() {
	return titleField.getText().toString();
}

/**
 * Empty count fields become 0 through parseFloatValue, so blank optional fields are sent as 0.
 */
private float getRoomsCount() {
	return parseFloatValue(rooms.getText().toString());
}

private float getBathroomsCount() {
	return parseFloatValue(bathrooms.getText().toString());
}

private float getHeight() {
	return parseFloatValue(height.getText().toString());
}

private double getArea() {
	return parseDoubleValue(area.getText().toString());
}

private float getWindows() {
	return parseFloatValue(windows.getText().toString());
}

private float getEntrances() {
	return parseFloatValue(entrances.getText().toString());
}

private float getOuter() {
	return parseFloatValue(outer.getText().toString());
}

/**
 * Anything RStringUtils.isEmpty accepts is returned as "", so the address is never null.
 */
private String getAddress() {
	final String currentAddress = address.getText().toString();
	if (RStringUtils.isEmpty(currentAddress)) {
		return "";
	}
	return currentAddress;
}

/**
 * These return the stored codes, which may be null when nothing was chosen or prefilled.
 */
private String getWallType() {
	return chosenWallType;
}

private String getRepairType() {
	return chosenRepairType;
}

private String getEstateType() {
	return chosenEstateType;
}

private String getCeilingType() {
	return chosenCeilingType;
}

/**
 * A currency picked on this screen wins; otherwise the project's stored currency is used. Only the
 * edit branch calls this.
 */
private String getCurrency() {
	if (chosenCurrency != null) {
		return chosenCurrency;
	}
	return project.currency;
}

/**
 * Same fallback as getCurrency: the picked language code, or the project's stored language.
 */
private String getLang() {
	if (chosenLang != null) {
		return chosenLang;
	}
	return project.lang;
}

/**
 * Empty text or a lone "." gives 0. Spaces are stripped, so "1 250.5" gives 1250.5. Values that
 * are not finite also give 0; for example, "1e400" overflows a double to Infinity and comes back
 * as 0.
 */
private double parseDoubleValue(String value) {
	if (RStringUtils.isEmpty(value) || value.equals(".")) {
		return 0;
	}
	double decValue = Double.parseDouble(value.replace(" ", "").trim());
	if (Double.isNaN(decValue) || Double.isInfinite(decValue)) {
		return 0;
	}
	return decValue;
}

/**
 * Float version of parseDoubleValue with the same rules. The float range is smaller, so "1e39"
 * already overflows to Infinity and returns 0.
 */
private float parseFloatValue(String value) {
	if (RStringUtils.isEmpty(value) || value.equals(".")) {
		return 0;
	}
	float decValue = Float.parseFloat(value.replace(" ", "").trim());
	if (Float.isNaN(decValue) || Float.isInfinite(decValue)) {
		return 0;
	}
	return decValue;
}

}
