/*
 * Screen that starts the background audio rendering service, shows its progress, and then switches
 * to a finished panel with play, share and saved-audio actions. onActivityCreated wires the views
 * and then does one of three things: it shows the finished panel for an existing pendingUri, it
 * starts the service, or it asks for notification permission first. Progress and results arrive
 * through a listener registered with the activity. A new result is saved as a recording and kept
 * in MainActivity.pendingUri. The cancel button pauses rendering while a confirm dialog is open,
 * and onResume and onPause toggle the service's completion-notice flag.
 */
package app.creator;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import app.dialog.AlertDialogListener;

import androidx.core.view.ViewCompat;

import com.dranolio.karaokemode.AudioCreatorService;
import com.dranolio.karaokemode.KaraokeListFragment;
import com.dranolio.karaokemode.MainActivity;
import com.dranolio.karaokemode.MediaConstants;
import com.dranolio.karaokemode.R;
import com.dranolio.karaokemode.UriPathResolver;
import com.dranolio.karaokemode.Video;
import com.dranolio.karaokemode.VideoStore;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class CreatingAudioFragment extends CreatorBaseFragment {

    View rootView=null;
    MainActivity activity;
    private KaraokeListFragment myAudiosFragment;
    ProgressBar progressBar;
    TextView leftText;
    TextView rightText;
    ImageView thumbnail;
    NativeExpressAdView adView;
    private VideoStore videoStore;
    /**
     * Last whole percent shown. The value -1 makes the first progress callback always repaint the
     * bar and label.
     */
    private int lastPercent=-1;

    public CreatingAudioFragment() {
    }

    private void registerProgressListener() {
        // Reset so that each new rendering run repaints the percent on its first callback.
        lastPercent = -1;

        activity.registerConverterReceiver(new MainActivity.AudioCreationListener() {


            @Override
            public void onProgress(int progress) {

                // Progress runs from 0 to 1000, so 537 becomes 53 percent, matching the bar
                // maximum of 100.
                int percent=progress / 10;
                // The bar and percent label change only when the whole percent changes, while the
                // raw count label below updates on every callback.
                if(percent!=lastPercent) {

                    lastPercent = percent;
                    leftText.setText(String.format(Locale.US,"%d%%",percent));
                    progressBar.setProgress(percent);
                }
                rightText.setText(String.format(Locale.US,"%d/%d",progress , 1000));
            }

            @Override
            public void onCancelled() {
                activity.showError();
                activity.unregisterConverterReceiver();
            }

            @Override
            public void onCreated(Uri uri) {
                // A null Uri means there is nothing to show, so the code calls
                // onSourceSelected("MY_AUDIOS") instead of showing the finished panel.
                if(uri!=null) {
                    showCreatedPanel(uri);
                }else{
                    onSourceSelected("MY_AUDIOS");
                }
                // Unregistered once a result arrives, so that this listener stops receiving
                // callbacks.
                activity.unregisterConverterReceiver();

            }

            @Override
            public void onFailed() {
                activity.unregisterConverterReceiver();
                activity.onBackPressed();
            }
        });

    }

    /**
     * The service reads these from "audioParams" in this order: output path, title, mime
     * type.
     */
    private void startAudioService(){
        ArrayList<Object> audioParams =new ArrayList<>();

        audioParams.add(MediaConstants.outputPath); // set output path

        audioParams.add(MediaConstants.outputTitle);//set title

        audioParams.add(MediaConstants.outputMimeType);

        // The service is started off the main thread. The progress listener is registered right
        // after the thread starts, without waiting for it.
        new Thread(() -> {
            //start foreground service
            try {
                Intent serviceIntent = new Intent(activity, AudioCreatorService.class);
                serviceIntent.putExtra("audioParams", audioParams);

                // From Android O on, a service that must run in the foreground is started with
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(serviceIntent);
                }else {
                    activity.startService(serviceIntent);
                }
            } catch ( Exception e) {
                // retry without the parameters
                // Retries with no extras. An exception from this retry is not caught and ends the
                // thread before rendering is flagged as enabled.
                Intent serviceIntent = new Intent(activity, AudioCreatorService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    activity.startForegroundService(serviceIntent);
                }else {
                    activity.startService(serviceIntent);
                }

            }

            // Reached after either start attempt returns, and marks rendering as enabled on
            // MainActivity.
            MainActivity.setRenderingEnabled(activity, true);

        }).start();
        registerProgressListener();


    }

    public void attachToActivity() {
       ((MainActivity)requireActivity()).creatingFragment=this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // activity, rootView and the views below are assigned here, and the progress listener and
        // click handlers use them.
        activity =(MainActivity)getActivity();
        rootView=getView();
        activity.invalidateOptionsMenu();
        attachToActivity();

        progressBar = rootView.findViewById(R.id.bar);
        leftText = rootView.findViewById(R.id.left_text);
        rightText = rootView.findViewById(R.id.right_text);
        thumbnail = rootView.findViewById(R.id.thumbnail_image);

        adView = rootView.findViewById(R.id.nativeAdView);

        // A maximum of 100 matches the whole percent that the progress listener passes in.
        progressBar.setMax(100);

// Add a listener to the button
        View.OnClickListener listener = view -> {

            final int id = view.getId();

            // Play and share both act on MainActivity.pendingUri, which showCreatedPanel sets when
            // a result exists.
            if (id == R.id.video_play) {
                MainActivity act = (MainActivity) requireActivity();
                act.playItem(act.createPlayerItemFromUri(MainActivity.pendingUri));
            } else if (id == R.id.video_share) {
                // shareFile takes a file path, so the pending Uri is resolved to a path first.
                shareFile(UriPathResolver.getPath(requireContext(), MainActivity.pendingUri));
            } else if (id == R.id.goto_my_audios) {
                // The list fragment is built once with position key 3 and reused on later taps.
                if(myAudiosFragment==null) {
                    Bundle args = new Bundle();
                    args.putInt("FragmentPositionKey", 3);
                    myAudiosFragment = KaraokeListFragment.newInstance(args);
                }
                FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out);
                transaction.replace(R.id.fr_container, myAudiosFragment, "mPageFragment");
                // Added to the back stack, so Back returns to this screen.
                transaction.addToBackStack(null);
                transaction.commit();

            } else if (id == R.id.cancel_creation) {
                showCancelDialog();
            }

        };

        rootView.findViewById(R.id.video_play).setOnClickListener(listener);

        rootView.findViewById(R.id.goto_my_audios).setOnClickListener(listener);
        rootView.findViewById(R.id.cancel_creation).setOnClickListener(listener);
        rootView.findViewById(R.id.video_share).setOnClickListener(listener);

        // set title of panel
        activity.setTitle(MediaConstants.outputTitle);

        // The thumbnail area is kept left-to-right whatever the locale's layout direction is.
        ViewCompat.setLayoutDirection(rootView.findViewById(R.id.video_thumb), ViewCompat.LAYOUT_DIRECTION_LTR);


        // An existing pendingUri means a result is already there, so the finished panel is shown
        // and no service starts.
        if (MainActivity.pendingUri != null) {

           showCreatedPanel(MainActivity.pendingUri);

        } else if (MainActivity.permissionRequester.isNotificationPermissionGranted()) {
            startAudioService();
        }else{
            // Below Android 13 without the permission, nothing starts. On 13 and later the
            // callback starts the service whether or not permission was granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                MainActivity.permissionRequester.requestPermission(Manifest.permission.POST_NOTIFICATIONS, requireContext().getString(R.string.notification_rationale_permission), (permission, granted) -> startAudioService());
            }
        }



        // Created last. Before this point, showCreatedPanel only runs with a non-null pendingUri,
        // which skips the store.
        videoStore = new VideoStore(getContext());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // adView stays null until onActivityCreated runs, so each lifecycle hook checks it.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (adView != null) {
            adView.pause();
        }

        // Cleared here and set again in onResume, so the flag follows these two callbacks of the
        // fragment.
        AudioCreatorService.completionNoticeDisabled = false;

    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }

        AudioCreatorService.completionNoticeDisabled = true;
    }


    public void showCancelDialog() {

        // Rendering stays paused while the dialog is open, and each outcome (cancel, confirm,
        // dismiss) resumes it.
        AudioCreatorService.pauseRendering();
         // ask whether to cancel

        String message = getString(R.string.cancel_audio_creation);

        String positiveText = getString(R.string.yes);
        String negativeText = getString(R.string.no);


         activity.showCustomAlert("", message, positiveText, negativeText, true,  new AlertDialogListener() {
            @Override
            public void onCancel() {
                AudioCreatorService.resumeRendering();
                

                if(activity.customAlert!=null){
                    activity.customAlert.dismiss();
                    activity.customAlert=null;
                }
            }

            @Override
            public void onConfirm() {

                if(activity.customAlert!=null){
                    activity.customAlert.dismiss();
                    activity.customAlert=null;
                }


                AudioCreatorService.resumeRendering();
                //send cancel signal to stop rendering
                AudioCreatorService.stopRendering();

            }

            @Override
            public void onDismiss() {
                AudioCreatorService.resumeRendering();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_creating_audio, container, false);
    }

    private void showCreatedPanel(Uri uri) {


        rootView.findViewById(R.id.cv_creating_panel).setVisibility(View.GONE);
        rootView.findViewById(R.id.cv_created_panel).setVisibility(View.VISIBLE);

        // create media item and add it as a recording

        if(MainActivity.pendingUri==null) {
            // This runs only for a new result from the rendering callback. The onActivityCreated
            // path passes pendingUri itself and skips this block before videoStore exists.
            Video item = new Video(getContext(),"","");//no path
            item.setPath(uri.toString());
            item.setType(1);
            item.listType = 2;
            item.setTitle(MediaConstants.outputTitle);
            videoStore.addRecording( item);
        }
        // Kept statically on MainActivity, so that play, share and a later onActivityCreated reuse
        // the same result.
        MainActivity.pendingUri=uri;

    }

    public void shareFile(String myFilePath) {


        File file = new File(myFilePath);
        Uri myURI;
        // Up to Android M a file Uri is shared directly. Newer versions go through the
        // FileProvider authority, because from Android N plain file Uris cannot be passed to other
        // apps.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            myURI = Uri.fromFile(file);

        } else {
            myURI = FileProvider.getUriForFile(requireContext(), "com.dranolio.karaokemode.provider", file);

        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtras(new Bundle());
        intent.putExtra(Intent.EXTRA_STREAM, myURI);
        // A generic audio type lets any app that accepts audio appear in the chooser.
        intent.setType("audio/*");

        startActivity(Intent.createChooser(intent, getString(R.string.share_with)));

    }

    public void onSourceSelected(String selection) {
    }
}
