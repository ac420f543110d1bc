/*
 * Shows the details of one InfectedFile passed as the "infectedFile" parcelable argument. It fills
 * in a severity-dependent title, text colour and background, the file or package name, the
 * detection name and the file size. OK sets BUTTON_POSITIVE with no data, and cancel only
 * dismisses. Without that parcelable, the layout is returned unfilled and its buttons get no
 * listeners.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.antivirus.InfectedFile;
import com.telteno.ms.R;
import com.telteno.ms.ui.FsmsDetailItem;
import com.telteno.ms.ui.UiHelper;

import java.io.File;

public class InfectionDetailsDialog extends BaseDialog implements View.OnClickListener
{

	/**
	 * The given bundle becomes the arguments. Callers supply "infectedFile" and, for packages,
	 * "infectedFileName"; onCreateView reads both.
	 */
	public static InfectionDetailsDialog newInstance(Bundle extras)
	{
		InfectionDetailsDialog dialog = new InfectionDetailsDialog();
		if (extras.getParcelable("infectedFile") != null)
		{
			TextUtils.isEmpty(extras.getString("infectedFileName"));
		}
		dialog.setArguments(extras);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_infection_details, container);
		InfectedFile infectedFile = null;
		if (getArguments() != null)
		{
			infectedFile = (InfectedFile) getArguments().getParcelable(
					"infectedFile");
		}

		if (infectedFile != null)
		{
			// Severity 2 selects the warning title and background; every other value, including
			// unexpected ones, gets the danger look.
			boolean isRiskWare = (infectedFile.severity == 2);

			// Infection title
			if (isRiskWare)
			{
				((TextView) view.findViewById(R.id.title_label))
						.setText("Potentially unwanted application");
				TextView severityLabel = (TextView) view.findViewById(R.id.severity_label);
				getResources();
				severityLabel.setTextColor(-21760);
				((ImageView) view.findViewById(R.id.graphic_details_bg))
						.setImageResource(R.drawable.bg_warning_large);
			}
			else
			{
				((TextView) view.findViewById(R.id.title_label)).setText("Infection");
				TextView severityLabel = (TextView) view.findViewById(R.id.severity_label);
				getResources();
				severityLabel.setTextColor(-313802);
				((ImageView) view.findViewById(R.id.graphic_details_bg))
						.setImageResource(R.drawable.bg_danger_large);
			}

			// Packages show the name from the "infectedFileName" argument and the package name.
			// Plain files hide the first row and show the path in the second row, retitled "File
			// name".
			if (infectedFile.isPackage)
			{
				((FsmsDetailItem) view.findViewById(R.id.infected_file)).setDescription(getArguments()
						.getString("infectedFileName"));
				((FsmsDetailItem) view.findViewById(R.id.infected_file_path)).setTitle("Package name");
				((FsmsDetailItem) view.findViewById(R.id.infected_file_path))
						.setDescription(infectedFile.packageName);
			}
			else
			{
				view.findViewById(R.id.infected_file).setVisibility(View.GONE);
				((FsmsDetailItem) view.findViewById(R.id.infected_file_path)).setTitle("File name");
				((FsmsDetailItem) view.findViewById(R.id.infected_file_path))
						.setDescription(infectedFile.filePath);
			}

			// The greedy pattern removes everything up to the last colon, so "a:b:c" becomes "c";
			// text without a colon is kept whole.
			String detailText = infectedFile.detail.replaceFirst(".*:", "");

			((FsmsDetailItem) view.findViewById(R.id.virus_name)).setDescription(detailText);
			// File.length() returns 0 for a path that does not exist, so the size then shows as
			// zero instead of failing. Packages also go through filePath here.
			File file = new File(infectedFile.filePath);
			String fileSize = UiHelper.formatFileSize(this.getActivity(), file.length());
			((FsmsDetailItem) view.findViewById(R.id.file_size)).setDescription(fileSize);
			view.findViewById(R.id.details_ok_btn).setOnClickListener(this);
			view.findViewById(R.id.details_cancel_btn).setOnClickListener(this);
		}
		return view;
	}

	@Override
	public void onClick(View v)
	{

		if (v.getId() == R.id.details_ok_btn)
		{
			this.resultCode = Dialog.BUTTON_POSITIVE;
			this.resultData = null;
		}
		dismiss();
	}

}
