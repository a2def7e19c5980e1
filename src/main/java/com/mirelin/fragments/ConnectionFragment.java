/*
 * Drives the VPN connection screen: it shows progress while a tunnel comes up, then the connected
 * view with a session timer and traffic counters. newInstance packs two strings into the
 * arguments, onCreate reads them back and onCreateView binds the views, showing the first string
 * as the server name. connectionState turns each status update into a percentage and, on
 * CONNECTED, calls connected() to swap layouts, while receiveTraffic fills the counters. Both post
 * their view work to the UI thread. Cancel and disconnect clicks go straight to the host, which
 * must be a ConnectActivity that also implements OnFragmentInteractionListener.
 */
package com.mirelin.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.very_vpn.R;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.mirelin.NewDashboard.ConnectActivity;
import com.mirelin.utilities.PrefManager;

import de.blinkt.openvpn.core.VpnStatus;

import opt.log.OmLogger;

public class ConnectionFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
     * them.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Server name, read from the arguments in onCreate and shown by setEventListner.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Built in onCreate; connectionState reads its stored state to decide whether a status update
     * is applied at all.
     */
    public  PrefManager prefManager;

    private View notConnectedLayout;
    private View connectingLayout;
    private View connectedLayout;
    private ImageView actionSettings;
    private DonutProgress connectionProgress;
    private TextView connectingText;
    private TextView textTimeUnit;
    private TextView serverNameText;
    private Button quickConnect;
    private RelativeLayout cancelConnection;
    Button disConnectConnection;
    private TextView downloadVolumeText;
    private TextView uploadVolumeText;
    private TextView downloadSpeedText;
    private TextView uploadSpeedText;
    private TextView userId;
    private Chronometer sessionTimeText;
    private Chronometer connectedTimeMainChorono;

    /**
     * Kept between calls, so a state with no entry in the mapping leaves the last percentage on
     * screen.
     */
    private int progress = 0;

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while attached.
     */
    private OnFragmentInteractionListener mListener;
    private ImageView infobtnCancel;
    private TextView validityText;
    private ImageView helpbtnCancel;
    private ImageView btnCancel;

    /**
     * The framework calls this no-argument constructor when it recreates the fragment, so any
     * input has to travel in the arguments Bundle instead.
     */
    public ConnectionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ConnectionFragment.
     */
    public static ConnectionFragment newInstance(String param1, String param2) {
        // Arguments set here are kept across fragment recreation, unlike constructor parameters.
        ConnectionFragment fragment = new ConnectionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are null when the fragment was built with the plain constructor, and then
        // both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Created here, before onCreateView, so it already exists when connectionState is first
        // called.
        prefManager = new PrefManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_connection, container, false);
        // Binds every view field; connectionState, connected and receiveTraffic depend on these
        // fields being filled first.
        setEventListner(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time if the host lacks the callback interface.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference once the fragment leaves its activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void conenctionFragmentCancelConnection();
        void conenctionFragmentDisconnectConnection();

    }

    @Override
    public void onClick(View v) {
        // Tells the buttons apart by object identity. Disconnect passes false to the activity,
        // then re-enables the refresh action at full opacity, undoing what the CONNECTED branch of
        // connectionState did, and shows the connect text again.
        if (v == cancelConnection) {
            ((ConnectActivity)getActivity()).cancelConnection();
        }else if(v==disConnectConnection){
            ((ConnectActivity)getActivity()).disconenctConnection(false);
            ((ConnectActivity)getActivity()).actionRefresh.setClickable(true);
            ((ConnectActivity)getActivity()).actionRefresh.setAlpha(1f);
            ((ConnectActivity)getActivity()).connect_text.setVisibility(View.VISIBLE);
        }
    }

    private void setEventListner(View view){
        // Every id comes from fragment_connection; a missing id would leave its field null.
        notConnectedLayout = view.findViewById(R.id.not_connected_layout);
        connectingLayout = view.findViewById(R.id.connecting_layout);
        connectedLayout = view.findViewById(R.id.connected_layout);
        cancelConnection = view.findViewById(R.id.cancel_connection);
        disConnectConnection = view.findViewById(R.id.disconnect_connection);

        connectingText = view.findViewById(R.id.connecting_text);

        downloadVolumeText = view.findViewById(R.id.download_volume_text);
        uploadVolumeText = view.findViewById(R.id.upload_volume_text);
        downloadSpeedText = view.findViewById(R.id.download_speed_text);
        uploadSpeedText = view.findViewById(R.id.upload_speed_text);
        sessionTimeText = view.findViewById(R.id.session_time_text);



        // The donut starts at 0 of 100, with the finished arc 30 px wide against a 10 px track.
        connectionProgress = view.findViewById(R.id.connection_progress);
        connectionProgress.setFinishedStrokeColor(getResources().getColor(R.color.colorPrimary));
        connectionProgress.setUnfinishedStrokeColor(getResources().getColor(R.color.expiry_view_text));
        connectionProgress.setTextColor(getResources().getColor(R.color.colorPrimary));

        connectionProgress.setUnfinishedStrokeWidth(10f);
        connectionProgress.setFinishedStrokeWidth(30f);
        connectionProgress.setProgress(0);
        connectionProgress.setText("0%");
        connectionProgress.setMax(100);
        serverNameText = view.findViewById(R.id.server_name_text);
        // A TextView must be selected for marquee scrolling, which lets a long server name scroll.
        serverNameText.setSelected(true);
        serverNameText.setText(mParam1);
        // Both buttons share this fragment as listener, and onClick tells them apart.
        cancelConnection.setOnClickListener(this);
        disConnectConnection.setOnClickListener(this);
    }

    public void connectionState(final VpnStatus.ConnectionStatus status){
        // Updates are ignored unless the stored state is CONNECTED or CONNECTING, so late status
        // callbacks after a cancel or disconnect change nothing.
        if(prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.CONNECTED ||
                prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.CONNECTING) {
            // Views may only be changed on the main thread, and this method can be called from
            // elsewhere.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OmLogger.logger.info("CheckStatus", "Status ===" + status);
                    OmLogger.logger.info("CheckStatus", "vpn current state ===" + VpnStatus.currentState);

                    // Matches VpnStatus.currentState ignoring case against the tunnel phases. For
                    // example, AUTH sets 45, so the donut shows "45%" and the label reads "VERY
                    // VPN AUTH...". RECONNECTING and any unlisted state keep the previous value.
                    if (VpnStatus.currentState.equalsIgnoreCase("CONNECTING")) {
                        progress = 0;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("TCP_CONNECT")) {
                        progress = 15;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("WAIT")) {
                        progress = 25;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("AUTH")) {
                        progress = 45;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("GET_CONFIG")) {
                        progress = 60;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("ASSIGN_IP")) {
                        progress = 75;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("ADD_ROUTES")) {
                        progress = 90;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("CONNECTED")) {
                        // On connection the refresh action is disabled and dimmed to half opacity;
                        // the disconnect click in onClick restores it.
                        progress = 100;
                        ((ConnectActivity) getActivity()).actionRefresh.setClickable(false);
                        ((ConnectActivity) getActivity()).actionRefresh.setAlpha(0.5f);
                    } else if (VpnStatus.currentState.equalsIgnoreCase("RECONNECTING")) {
                    }

                    connectionProgress.setProgress(progress);
                    connectionProgress.setText(progress + "%");
                    if (connectingText != null)
                        connectingText.setText("VERY VPN " + VpnStatus.currentState + "...");
                    OmLogger.logger.info("ConnectActivity", "Vpn status===" + VpnStatus.currentState);
                    // Checked again after the progress update so the donut reaches 100% before the
                    // layouts swap.
                    if (VpnStatus.currentState.equalsIgnoreCase("CONNECTED")) {
                        OmLogger.logger.info("ConnectActivity", "Changing to connected from status");
                        connected();
                    }

                }

            });
        }
    }

    public void showConnectingLayout(){

    }

    public void showconnectedLayout(){

    }

    /**
     * Swaps the connecting layout for the connected one and starts the session chronometer; it
     * reads the views bound by setEventListner.
     */
    public void connected(){
        connectingLayout.setVisibility(View.GONE);
        connectedLayout.setVisibility(View.VISIBLE);
        ((ConnectActivity)getActivity()).connect_text.setVisibility(View.VISIBLE);

        sessionTimeText.start();
    }


    /**
     * The first two arguments fill the speed views and the last two the volume views. A null
     * argument skips its view, which keeps showing the previous value.
     */
    public void receiveTraffic(final String inTotal,final String outTotal,final String in,final String out){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(downloadSpeedText != null && inTotal != null){
                    downloadSpeedText.setText(inTotal);
                }
                if(uploadSpeedText != null && outTotal != null){
                    uploadSpeedText.setText(outTotal);
                }
                if(downloadVolumeText != null && in != null){
                    downloadVolumeText.setText(in);
                }
                if(uploadVolumeText != null && out != null){
                    uploadVolumeText.setText(out);
                }
            }
        });

    }

}
