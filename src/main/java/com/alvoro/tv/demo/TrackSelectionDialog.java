package com.alvoro.tv.demo;

import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import androidx.media3.common.C;
import androidx.media3.common.TrackGroup;

import com.google.android.material.tabs.TabLayout;
import androidx.media3.ui.TrackSelectionView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ImmutableList;

import androidx.media3.common.Tracks;
import androidx.media3.common.Player;

/** Dialog to select tracks */
public final class TrackSelectionDialog extends DialogFragment {

  /** Listener for changes to track selection. */
  public interface TrackSelectionListener {

    /**
     * Called when tracks are selected.
     *
     * @param parameters The updated track selection parameters.
     */
    void onTracksSelected(TrackSelectionParameters parameters);
  }

  /**
   * Creates a dialog for the tracks and track selection parameters of the provided player.
   * Confirmed selections are applied to the player.
   *
   * @param source The player to inspect.
   * @param onDismissListener Called when the dialog is dismissed.
   */
  public static TrackSelectionDialog newInstance(Player source, DialogInterface.OnDismissListener onDismissListener) {
    // Confirmed parameters go straight to the player through its setter. Adaptive selections are
    // allowed, and at most one group per track type can be overridden.
    return createForTracks(
        R.string.track_selection_title,
        source.getCurrentTracks(),source.getTrackSelectionParameters(),
        /* allowAdaptiveSelections= */ true,
        /* allowMultipleOverrides= */ false,
            source::setTrackSelectionParameters,
        onDismissListener);
  }

  /**
   * Creates a dialog containing a {@link TrackSelectionView} for each supported track type of the
   * provided {@link Tracks}.
   *
   * @param titleId The title of the dialog.
   * @param tracks The tracks to inspect.
   * @param trackSelectionParameters The initial {@link TrackSelectionParameters}.
   * @param allowAdaptiveSelections Whether adaptive selections can be made.
   * @param allowMultipleOverrides Whether tracks from multiple track groups can be selected.
   * @param trackSelectionListener Called with the updated parameters when the selection is
   *     confirmed.
   * @param onDismissListener Called when the dialog is dismissed.
   */
  public static TrackSelectionDialog createForTracks(
      int titleId,
      Tracks tracks,
      TrackSelectionParameters trackSelectionParameters,
      boolean allowAdaptiveSelections,
      boolean allowMultipleOverrides,
      TrackSelectionListener trackSelectionListener,
      DialogInterface.OnDismissListener onDismissListener) {
    TrackSelectionDialog dialog = new TrackSelectionDialog();
    // The OK callback closes over the trackSelectionParameters passed here. The result is built
    // from the parameters as they were at creation, so settings other than disabled flags and
    // overrides carry over unchanged.
    dialog.setupFragments(tracks, trackSelectionParameters, titleId, allowAdaptiveSelections,
        allowMultipleOverrides, (d, w) -> {
          TrackSelectionParameters.Builder parametersBuilder =trackSelectionParameters.buildUpon();
          // This walks every entry of trackTypes, including types that have no tab. Such a type
          // reads as not disabled with no overrides, so confirming enables it and clears its
          // overrides.
          for (int i = 0; i < trackTypes.size(); i++) {
            int trackType = trackTypes.get(i);
            parametersBuilder.setTrackTypeDisabled(trackType, dialog.isDisabled( trackType));
            // Old overrides of the type are cleared before the dialog's ones are added. Without
            // this, groups deselected in the dialog would keep their previous overrides.
            parametersBuilder.clearOverridesOfType(trackType);
            for (TrackSelectionOverride override : dialog.getOverrides(trackType).values()) {
              parametersBuilder.addOverride(override);
            }
          }
          trackSelectionListener.onTracksSelected(parametersBuilder.build());
        }, onDismissListener);
    return dialog;
  }

  /** Returns a string representing a track type. */
  private static String getTrackTypeString(Resources resources, int trackType) {
    // Only the types listed in trackTypes have a label. Adding a type there also needs a case
    // here, or the page title throws.
    switch (trackType) {
      case C.TRACK_TYPE_AUDIO:
        return resources.getString(R.string.track_type_audio);
      case C.TRACK_TYPE_VIDEO:
        return resources.getString(R.string.track_type_video);
      case C.TRACK_TYPE_TEXT:
        return resources.getString(R.string.track_type_text);
      default:
        throw new IllegalArgumentException();
    }
  }

  /** Track types that get a tab, in tab order. */
  public static final ImmutableList<Integer> trackTypes =
          ImmutableList.of(C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT);

  /**
   * Keyed by track type. tabTypes holds the same keys in tab order, and adapter positions index
   * into it. Both are filled together and only in setupFragments.
   */
  private final SparseArray<TrackSelectionDialog.TrackSelectionViewFragment> fragmentsByType = new SparseArray<>();
  private final ArrayList<Integer> tabTypes = new ArrayList<>();

  /**
   * These are set only by setupFragments. onOkClick and onDismiss assume the two listeners are
   * non-null.
   */
  private int titleResId;
  private DialogInterface.OnClickListener positiveListener;
  private DialogInterface.OnDismissListener dismissListener;

  public TrackSelectionDialog() {
    setRetainInstance(true);
  }

  private void setupFragments(
           Tracks tracks,
           TrackSelectionParameters trackSelectionParameters,
      int titleId,
      boolean allowAdaptiveSelections,
      boolean allowMultipleOverrides,
      DialogInterface.OnClickListener positiveClickListener,
      DialogInterface.OnDismissListener onDismissListener) {
    this.titleResId = titleId;
    positiveListener = positiveClickListener;
    dismissListener = onDismissListener;
    // Groups are gathered per type, and a type with no groups gets no fragment and no tab. For
    // example, a listing with groups of types 3 and 2 yields tabs [2, 3].
    for (int i = 0; i < trackTypes.size(); i++) {
      int trackType = trackTypes.get(i);
      List<Tracks.Group> filteredTrackGroups =
          new ArrayList<>();
      for (Tracks.Group trackGroup : tracks.getGroups()) {
          if (trackGroup.getType() == trackType) {
            filteredTrackGroups.add(trackGroup);
          }
        }
      if (!filteredTrackGroups.isEmpty()) {
          TrackSelectionViewFragment trackSelectionViewFragment =new TrackSelectionViewFragment();
          // Each tab starts from the type's disabled flag and the full override map. Filtering
          // happens in the fragment's setup.
          trackSelectionViewFragment.setup(
              filteredTrackGroups,
                  trackSelectionParameters.disabledTrackTypes.contains(trackType),
                  trackSelectionParameters.overrides,
              allowAdaptiveSelections,
              allowMultipleOverrides);
          fragmentsByType.put(trackType, trackSelectionViewFragment);
          tabTypes.add(trackType);
        }
    }
  }

  private void onCancelClick(View view) {
    dismiss();
  }

  private void onOkClick(View view) {
    // The confirm callback runs before dismiss. The cancel path skips it, so nothing is applied on
    // cancel.
    positiveListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
    dismiss();
  }

  public static boolean hasSelectableTracks(Player source) {
    return hasSupportedTrack(source.getCurrentTracks());
  }

  /**
   * Returns true at the first group whose type has a tab. An empty listing gives false, and the
   * dialog would then have no pages.
   */
  public static boolean hasSupportedTrack(Tracks tracks) {
      for (Tracks.Group trackGroup : tracks.getGroups()) {
        if (trackTypes.contains(trackGroup.getType())) {
          return true;
        }
      }

    return false;
  }

  @Override
  public Dialog onCreateDialog( Bundle savedInstanceState) {
    AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.TrackSelectionDialogThemeOverlay);
    dialog.setTitle(titleResId);
    return dialog;
  }

  /**
   * Returns whether the given track type is disabled.
   *
   * @param trackType The track type.
   * @return Whether the track type is disabled.
   */
  public boolean isDisabled(int trackType) {
      // A type without a tab reports not disabled.
      TrackSelectionViewFragment fragment = fragmentsByType.get(trackType);
    return fragment != null && fragment.disabled;
  }

  /**
   * Returns the selection overrides for the given track type. This will be empty if no overrides
   * are currently set.
   *
   * @param trackType The track type.
   * @return The overrides.
   */
  public Map<TrackGroup, TrackSelectionOverride> getOverrides( int trackType) {
      TrackSelectionViewFragment fragment = fragmentsByType.get(trackType);
    // This returns the fragment's own map rather than a copy.
    return fragment == null ? Collections.emptyMap() : fragment.overrides;
  }

  @Override
  public void onDismiss( DialogInterface dialogInterface) {
    super.onDismiss(dialogInterface);
    // The dismiss listener is called for every dismissal, whether the user confirmed or cancelled.
    dismissListener.onDismiss(dialogInterface);
  }

  // Views.

  @Override
  public View onCreateView(

          LayoutInflater inflater,

          ViewGroup container,

          Bundle savedInstanceState) {
      View dialogView = inflater.inflate(R.layout.track_selection_dialog, container, false);
      TabLayout tabLayout = dialogView.findViewById(R.id.exo_track_selection_dialog_tab_layout);
      ViewPager viewPager = dialogView.findViewById(R.id.exo_track_selection_dialog_view_pager);
      Button cancelButton = dialogView.findViewById(R.id.exo_track_selection_dialog_cancel_button);
      Button okButton = dialogView.findViewById(R.id.exo_track_selection_dialog_ok_button);

    viewPager.setAdapter(new TrackSelectionDialog.FragmentAdapter(getChildFragmentManager()));
    tabLayout.setupWithViewPager(viewPager);
    // The tab strip is hidden when there are zero or one pages. A single page still shows through
    // the pager.
    tabLayout.setVisibility(fragmentsByType.size() <= 1 ? View.GONE : View.VISIBLE);

    cancelButton.setOnClickListener(v -> onCancelClick(v));
    okButton.setOnClickListener(v -> onOkClick(v));
    return dialogView;
  }

  // Internal classes.

  private final class FragmentAdapter extends FragmentPagerAdapter {

    public FragmentAdapter( FragmentManager fragmentManager) {
      super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public int getCount() {
      return tabTypes.size();
    }

    @Override
    public Fragment getItem(int position) {
        // This is never null, because every entry of tabTypes was added together with a fragment
        // for that type.
        return fragmentsByType.get(tabTypes.get(position));
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return getTrackTypeString(getResources(), tabTypes.get(position));
    }
  }

  /**
   * Fragment to show a track selection in tab of the track selection dialog.
   */
  public static final class TrackSelectionViewFragment extends Fragment implements TrackSelectionView.TrackSelectionListener {

      private List<Tracks.Group> tracks;
    boolean disabled;
      Map<TrackGroup, TrackSelectionOverride> overrides;
      private boolean allowAdaptive;
      private boolean allowMultipleOverrides;

    public TrackSelectionViewFragment() {
      setRetainInstance(true);
    }

    /**
     * Initialzies the fragment.
     *
     * @param tracks Track groups exposed by the track selection view.
     * @param allowAdaptiveSelections Whether adaptive selections can be made.
     * @param allowMultipleOverrides Whether tracks from multiple track groups can be selected.
     */
    public void setup(
             List<Tracks.Group> tracks,
            boolean isDisabled,
             Map<TrackGroup, TrackSelectionOverride> overrides,
            boolean allowAdaptiveSelections,
            boolean allowMultipleOverrides) {
      this.tracks = tracks;
      this.disabled = isDisabled;
      this.allowAdaptive = allowAdaptiveSelections;
      this.allowMultipleOverrides = allowMultipleOverrides;
      // The filtered overrides are copied into a fresh HashMap, so this fragment's map is separate
      // from the one held by the parameters.
      this.overrides = new HashMap<>(TrackSelectionView.filterOverrides(overrides, tracks, allowMultipleOverrides));
    }

    @Override
    public void onTrackSelectionChanged(boolean isDisabled, Map<TrackGroup, TrackSelectionOverride> overrides) {
      this.disabled = isDisabled;
     // This keeps the view's map by reference. The dialog reads it when OK is pressed.
     this.overrides = overrides;
    }

    // View creation.
    @Override
    public View onCreateView(

            LayoutInflater inflater,

            ViewGroup container,

             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.track_selection_tab, container, false);
        TrackSelectionView selectionView = rootView.findViewById(R.id.exo_track_selection_view);
      selectionView.setShowDisableOption(true);
      selectionView.setAllowMultipleOverrides(allowMultipleOverrides);
      selectionView.setAllowAdaptiveSelections(allowAdaptive);
      // The view is initialized from the fields, so a page rebuilt by the pager shows the edits
      // made earlier.
      selectionView.init(tracks, disabled, overrides, null, this);
      return rootView;
    }
  }
}
