/*
 * Shows the VPN servers from the stored provisioning config and turns a row tap into a VPN
 * connection. The fragment binds to OpenVPNService so it can stop a running tunnel, and keeps the
 * connection state and the chosen server name in PrefManager, where the adapter reads them to
 * highlight the connected row. A connect runs startConnection, then disconnectConnection, then a
 * worker AsyncTask that calls executeTask. For protocols other than 5 and 6, executeTask first
 * starts a local TcpProxy. configureAndStartVpn then builds an OpenVPN config, saves it as a
 * profile and launches it through LaunchVPN. The views must be found in setEventListner before
 * setRecyclerView uses them.
 */
package com.mirelin.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.very_vpn.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mirelin.Configuration.ClientConfig;
import com.mirelin.NewDashboard.ConnectActivity;
import com.mirelin.NewDashboard.ConnectActivity.VPN_CONNECTION_STATE;
import com.mirelin.Provisioning.Information;
import com.mirelin.Provisioning.ServerConfig;
import com.mirelin.Provisioning.ServerDetails;
import com.mirelin.Tunnel.Config;
import com.mirelin.Tunnel.Constants;
import com.mirelin.Tunnel.LaunchVPN;
import com.mirelin.utilities.CredentialCheck;
import com.mirelin.utilities.PrefManager;
import com.mirelin.utilities.Studio;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

import opt.log.OmLogger;

import mirelin.hu.blint.ssldroid.TcpProxy;

public class ServerListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener  {
    /**
     * Log tag for OmLogger and Studio calls; some other log calls use fixed literal tags instead.
     */
    private String TAG = ServerListFragment.class.getSimpleName();

    /**
     * Set only while bound through mConnection; stopVPN reaches the running tunnel's management
     * interface through it.
     */
    protected OpenVPNService mService;
    private TextView noServerText;
    public FloatingActionButton floating_action_button;
    /**
     * The list the adapter shows and the click handlers index into; setRecyclerView replaces the
     * reference, not the contents.
     */
    ArrayList<ServerDetails> serversDetailList = new ArrayList<>();
    /**
     * Index of the row whose connect or disconnect button may show; -1 means no row, and
     * disconnectConnection and connectionConnected reset it to -1.
     */
    public int selectedPosition = -1;
    public int imageType = 0;
    public int connectedPosition = -1;
    public int prevSelectedPosition = -1;
    /**
     * At most one worker is kept here; createWorkerAsyncTask cancels and replaces it, and
     * disconnectConnection cancels it.
     */
    AsyncTask<Object, Integer, Integer> workerAsyncTask = null;
    Config config = new Config();
    /**
     * Local TLS proxy for protocols other than 5 and 6; it is stopped before a new one starts, on
     * disconnect and in onDestroy.
     */
    TcpProxy tp;
    private Random randomGenerator;
    private ServerListAdapterOLD mAdapter;
    private RecyclerView serverListContainer;
    private SwipeRefreshLayout swipeRefreshLayout;

    PrefManager prefManager;

    private RecyclerView.LayoutManager mLayoutManager;
    boolean mBound = false;
    /**
     * True during the 3-second manual refresh window; while set, taps on connect and on a row are
     * ignored.
     */
    private boolean isRefreshList = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding with BIND_AUTO_CREATE creates the service if needed; onViewCreated binds again
        // with the same mConnection.
        Intent intent = new Intent(getContext(), OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        prefManager = new PrefManager(getActivity());
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to OpenVPNService; keep a reference to the service instance
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the reference makes a later stopVPN call fail inside its try block instead
            // of reaching a dead service.
            mService = null;
            mBound = false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_server_list_fragment, container, false);
    }

    /**
     * Must run before setRecyclerView, which uses serverListContainer and swipeRefreshLayout found
     * here.
     */
    private void setEventListner(View v) {
        swipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        serverListContainer = v.findViewById(R.id.list_view_server_list);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setRefreshing(false);
        floating_action_button = v.findViewById(R.id.floating_action_button);

        floating_action_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floating button only logs the refresh flag; the refresh itself goes through
                // onRefreshOnClickButoon.
                Log.e("onClick", "floating_action_button"+isRefreshList);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Intent intent = new Intent(getActivity(), OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        noServerText = view.findViewById(R.id.no_server_text);
        OmLogger.logger.info("ServerList", "On view created");
        setEventListner(view);
        setRecyclerView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OmLogger.logger.info(TAG, "onDestroy: ");
        // The VPN and the local proxy are stopped before unbinding, because stopVPN needs
        // mService.
        stopVPN();
        if(tp != null)
            tp.stop();
        if (mConnection != null) {
            // The field is nulled after unbinding, so the null check prevents a second unbind of
            // the same connection.
            getActivity().unbindService(mConnection);
            mConnection = null;
        }
    }

    /**
     * Rebuilds the adapter on each call because the adapter holds the list reference it was given,
     * and the reference is replaced below.
     */
    public void setRecyclerView() {
        // On the UI thread, runOnUiThread runs this at once, so the list is refreshed before the
        // adapter below is created.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null config leaves serversDetailList and the empty-text view as they were.
                ServerConfig serversConfig = Information.fetchServerConfig(getContext());
                if (serversConfig != null) {
                    OmLogger.logger.info("ServerList", "ServerConfig not null");

                    // When networkStatus is 1, servers whose name contains SOCIAL in any case are
                    // removed.
                    if (ConnectActivity.networkStatus == 1) {
                        ArrayList<ServerDetails> nonSocialServers = new ArrayList<ServerDetails>();
                        for (int i = 0; i < serversConfig.servers.size(); i++) {
                            // Matching is on the uppercased name, so "Social-1" and "SOCIAL-1" are
                            // both dropped.
                            if (!serversConfig.servers.get(i).getName().toUpperCase().contains("SOCIAL")) {
                                nonSocialServers.add(serversConfig.servers.get(i));
                            }
                        }

                        serversDetailList = nonSocialServers;
                    } else {
                        serversDetailList = serversConfig.servers;
                    }
                    OmLogger.logger.info("ServerList", "Server Detail size ==" +  serversDetailList.size());

                    // The "no servers" text is shown only when the filtered list is empty, for
                    // example when every server is a SOCIAL one.
                    if(serversDetailList.size()>0){
                        noServerText.setVisibility(View.GONE);
                    }else{
                        noServerText.setVisibility(View.VISIBLE);
                    }

                }
            }
        });

        mAdapter = new ServerListAdapterOLD(getActivity(), serversDetailList);

        mLayoutManager = new LinearLayoutManager(getActivity());
        serverListContainer.setLayoutManager(mLayoutManager);
        serverListContainer.setItemAnimator(new DefaultItemAnimator());
        serverListContainer.setAdapter(mAdapter);
        // Clears the swipe spinner that onRefresh leaves running while provisioning is requested.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Pull-to-refresh only asks the activity to re-provision; the list is rebuilt later, when
     * gotProvisiongResponse calls setRecyclerView.
     */
    @Override
    public void onRefresh() {
        ((ConnectActivity)getActivity()).sendProvisiningRequest();
    }

    /**
     * Refreshes only while not connected, and only once per 3-second window.
     */
    public void onRefreshOnClickButoon() {
        if(prefManager.getConnectionState() == VPN_CONNECTION_STATE.NOT_CONNECTED){
           if(!isRefreshList){
               isRefreshList = true;
               // Blocks list taps together with isRefreshList until the delayed runnable restores
               // them.
               serverListContainer.setClickable(false);
               swipeRefreshLayout.setRefreshing(true);
               ((ConnectActivity)getActivity()).sendProvisiningRequest();
               // The spinner and clicks are restored after a fixed 3000 ms, whether or not
               // provisioning has answered.
               new Handler().postDelayed(new Runnable() {
                   @Override
                   public void run() {
                       swipeRefreshLayout.setRefreshing(false);
                       serverListContainer.setClickable(true);
                       isRefreshList = false;
                   }
               }, 3000);
           }
        }

    }


    /**
     * Adapter over one server list; its click handlers call back into the fragment's connection
     * methods.
     */
    public class ServerListAdapterOLD extends RecyclerView.Adapter<MyViewHolder> {
        private ArrayList<ServerDetails> list=new ArrayList<>();
        private Context mContext;

        public ServerListAdapterOLD(Context context, ArrayList<ServerDetails> list) {
            this.mContext = context;
            this.list =  list;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.server_list_item, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            ServerDetails serverDetails = list.get(position);
            configureRow(holder, serverDetails, position);

        }


        @Override
        public int getItemCount() {
            // A null list gives zero rows instead of an exception.
            return list == null ? 0 : list.size();
        }

        /**
         * Sets name, position, logo, click handlers, connected highlight and button visibility for
         * one row. Every branch sets both states, because recycled holders keep old values.
         */
        private void configureRow(final MyViewHolder holder, final ServerDetails serverDetails, final int position) {
            holder.getTvServerName().setText(serverDetails.getName());
            holder.getPositionText().setText(Integer.toString(position));
            // The logo is picked by substring of the lowercased name, and "eti" is tested before
            // "du". For example, "Du WiFi 2" becomes "du wifi 2" and gets du_wifi, while a name
            // containing both "eti" and "du" gets an etisalat logo.
            if(serverDetails.getName().toLowerCase().contains("eti")){
                holder.serverLogo.setImageDrawable(ContextCompat.getDrawable(getActivity(), serverDetails.getName().toLowerCase().contains("wifi")?R.drawable.etisalat_wifi:R.drawable.etisalat));
            }else if(serverDetails.getName().toLowerCase().contains("du")){
                holder.serverLogo.setImageDrawable(ContextCompat.getDrawable(getActivity(), serverDetails.getName().toLowerCase().contains("wifi")?R.drawable.du_wifi:R.drawable.du));
            }else{
                holder.serverLogo.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.default_flag));
            }

            holder.connectImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Taps are ignored while a manual refresh is running.
                    if (isRefreshList)
                        return;
                    slideOut(holder.connectImage);
                    // Connects only when validity has not expired and the password is not flagged
                    // invalid; otherwise a toast names the first failing check.
                    if(!prefManager.isValidityExpired()&&!prefManager.isPasswordInvalid()){
                        // Reads from the fragment's current list at the bound position, not from
                        // the adapter's own list reference.
                        startConnection(serversDetailList.get(position));
                    }else if(prefManager.isValidityExpired()){
                        Toast.makeText(getActivity(), "Your validity expired", Toast.LENGTH_LONG).show();
                    }else if(prefManager.isPasswordInvalid()){
                        Toast.makeText(getActivity(), "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(getActivity(), "Reattempt exceeded specified number", Toast.LENGTH_LONG).show();
                    }
                }
            });

            holder.disconnectImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // false means the caller isn't switching servers, so the state stays
                    // NOT_CONNECTED after teardown.
                    disconnectConnection(false);
                    ((ConnectActivity)getActivity()).disConencted(false);
                }
            });

            // Tapping the row applies the same checks as the connect button but leaves the connect
            // image's visibility unchanged.
            holder.connecLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isRefreshList)
                        return;
                    if(!prefManager.isValidityExpired()&&!prefManager.isPasswordInvalid()){
                        startConnection(serversDetailList.get(position));
                    }else if(prefManager.isValidityExpired()){
                        Toast.makeText(getActivity(), "Your validity expired", Toast.LENGTH_LONG).show();
                    }else if(prefManager.isPasswordInvalid()){
                        Toast.makeText(getActivity(), "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(getActivity(), "Reattempt exceeded specified number", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // A row is marked connected only when its shown name equals the stored server name,
            // ignoring case, and the stored state is CONNECTED.
            if(prefManager.getConnectionWithServer().equalsIgnoreCase(holder.getTvServerName().getText().toString())&&prefManager.getConnectionState()==VPN_CONNECTION_STATE.CONNECTED){
                holder.getConnectedText().setVisibility(View.VISIBLE);
                holder.clickedRowSideLine.setBackgroundColor(getResources().getColor(R.color.madeena_yellow_color));
                holder.rowContent.setBackgroundColor(getResources().getColor(R.color.madeena_selection_background));
            }else{
                holder.clickedRowSideLine.setBackgroundColor(getResources().getColor(R.color.transparent));
                holder.rowContent.setBackgroundColor(getResources().getColor(R.color.transparent));
                holder.getConnectedText().setVisibility(View.GONE);
            }

            // Only the selected row whose item is flagged selected shows a button. It shows
            // disconnect if it is the stored server and connect otherwise; all other rows hide
            // both.
            if (position == selectedPosition) {
                if (serverDetails.isSelected) {
                    if(prefManager.getConnectionWithServer().equalsIgnoreCase(holder.getTvServerName().getText().toString())){
                        slideOut(holder.connectImage);
                        slideIn(holder.disconnectImage);
                    }else{
                        slideOut(holder.disconnectImage);
                        slideIn(holder.connectImage);
                    }
                } else {
                    slideOut(holder.disconnectImage);
                    slideOut(holder.connectImage);
                }
            } else {
                slideOut(holder.disconnectImage);
                slideOut(holder.connectImage);
            }
        }

    }

    /**
     * Caches the row's child views once per holder so configureRow doesn't look them up on every
     * bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvServerName,connectedText;
        private TextView positionText;
        private ImageView connectImage,disconnectImage,serverLogo;
        private RelativeLayout clickableRow,connecLayout;
        private boolean isServerSelected = false;
        private RelativeLayout rowContent;
        private LinearLayout clickedRowSideLine;

        public MyViewHolder(View view) {
            super(view);
            tvServerName = view.findViewById(R.id.tv_server_name);
            positionText = view.findViewById(R.id.position_text);
            connectImage = view.findViewById(R.id.connect_button);
            disconnectImage = view.findViewById(R.id.disconnect_button);
            clickableRow = view.findViewById(R.id.clickable_row);
            connectedText = view.findViewById(R.id.connected_text);
            clickedRowSideLine = view.findViewById(R.id.clicked_row_side_line);
            rowContent = view.findViewById(R.id.row_content);
            connecLayout = view.findViewById(R.id.connect_layout);
            serverLogo = view.findViewById(R.id.server_logo);
        }

        @Override
        public void onClick(View view) {
        }

        public TextView getTvServerName() {
            return tvServerName;
        }

        public TextView getPositionText() {
            return positionText;
        }

        public TextView getConnectedText() {
            return connectedText;
        }
    }

    public void slideIn(View v) {
        v.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the view's space in the layout, so rows don't change height when buttons
     * hide.
     */
    public void slideOut(View v) {
        v.setVisibility(View.INVISIBLE);
    }

    /**
     * Switching servers first tears down any running worker, VPN and proxy, then records the new
     * server before the worker starts.
     */
    public void startConnection(ServerDetails serverDetail) {
        // true makes the teardown leave the state at CONNECTING rather than NOT_CONNECTED.
        disconnectConnection(true);
        prefManager.setConnectionWithServer(serverDetail.getName());
        SelectedServer selectedServer = new SelectedServer(serverDetail.getIp(),serverDetail.getPort(),serverDetail.getProtocol(),serverDetail.getSniList(),serverDetail.getCertificate());
        Studio.log(TAG, "startConnection: ServerDetails:- "+serverDetail.getIp()+" port:- "+serverDetail.getPort()+" sniList:- "+serverDetail.getSniList()+" Protocol:- "+ serverDetail.getProtocol());
        // The connect work runs off the UI thread, because the proxy start and the profile save
        // are blocking calls.
        createWorkerAsyncTask(selectedServer, getActivity(), CredentialCheck.RequestType.SELECTED_SERVER);
        // The state is set to CONNECTING again after the worker is queued, and the activity then
        // shows the server as connecting.
        prefManager.setConnectionState(VPN_CONNECTION_STATE.CONNECTING);
        ((ConnectActivity)getActivity()).connecting(serverDetail.getName(),0);
    }

    /**
     * Marks the saved profile disconnected and asks the running tunnel to stop. Any exception is
     * printed and swallowed so teardown continues, including one raised when mService is still
     * null before binding.
     */
    private void stopVPN() {
        OmLogger.logger.info("HomeFragment","Stopping Vpn");
        try {
            ProfileManager.setConntectedVpnProfileDisconnected(getActivity());
            if (mService.getManagement() != null)
                mService.getManagement().stopVPN(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the worker without nulling it, so the next createWorkerAsyncTask takes its
     * cancel-and-replace path.
     */
    public void disconnectConnection(boolean isServerChange) {
        if(workerAsyncTask!=null)
            workerAsyncTask.cancel(true);
        if(prevSelectedPosition!= -1){
            serversDetailList.get(prevSelectedPosition).setSelected(false);
        }

        if(selectedPosition!= -1){
            serversDetailList.get(selectedPosition).setSelected(false);
        }
        prevSelectedPosition =-1;
        selectedPosition = -1;
        // Clearing the state and the stored server name here removes the connected highlight on
        // the adapter refresh below.
        prefManager.setConnectionState(VPN_CONNECTION_STATE.NOT_CONNECTED);
        prefManager.setConnectionWithServer("");
        selectedPosition = -1;
        imageType = 0;
        mAdapter.notifyDataSetChanged();

        stopVPN();
        if(tp != null)
            tp.stop();
        // For a server change, the state moves straight to CONNECTING so the UI never shows a
        // disconnected state between servers.
        if(isServerChange)
            prefManager.setConnectionState(VPN_CONNECTION_STATE.CONNECTING);
    }

    /**
     * After a connect succeeds, clears the row selection so that no row shows connect or
     * disconnect buttons.
     */
    public void connectionConnected(){
        if(prevSelectedPosition!= -1){
            serversDetailList.get(prevSelectedPosition).setSelected(false);
        }

        if(selectedPosition!= -1){
            serversDetailList.get(selectedPosition).setSelected(false);
        }
        prevSelectedPosition =-1;
        selectedPosition = -1;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on the worker thread. It builds the tunnel settings, starts the local proxy when the
     * protocol needs it, and hands off to configureAndStartVpn unless the worker was cancelled.
     */
    public void executeTask(SelectedServer selectedServer, Context ctx ,CredentialCheck.RequestType requestType) {
        if(requestType == CredentialCheck.RequestType.SELECTED_SERVER){
            // This local Config shadows the field, so each attempt starts from fresh settings.
            Config config = new Config();
            config.setLocalIp("0.0.0.0");

            randomGenerator = new Random();
            // nextInt(19) returns 0 to 18, giving ports 1196 to 1214. For example, 0 gives 1196
            // and 18 gives 1214. The chosen port is both the proxy's listen port and, in the
            // default branch of configureAndStartVpn, the port OpenVPN connects to.
            config.setLocalPort(randomGenerator.nextInt(20 - 1) + 1 + 1195);
            config.setClientChildCount(1);
            config.setClientMppc(20000);

            config.setRemoteIp(selectedServer.ip);
            config.setRemotePort(selectedServer.port);
            // Only the first SNI entry is used; an empty sniList leaves the SNI unset.
            config.setSni(selectedServer.sniList.isEmpty() ? null : selectedServer.sniList.get(0));

            // Protocols 5 and 6 connect directly; the others go through a local TLS tunnel
            if(selectedServer.protocol!=5&&selectedServer.protocol!=6){
                OmLogger.logger.info(TAG,"InLocalTunnel");
                if(tp != null)
                {
                    OmLogger.logger.info("[TUNNEL] :: Stopping previous tunnel...");
                    tp.stop();
                }
                OmLogger.logger.info("[TUNNEL] :: About to start tunnel...");
                OmLogger.logger.info("[TUNNEL] : " +  config.getRemoteIp());
                OmLogger.logger.info("[TUNNEL] : " +  config.getRemotePort());
                OmLogger.logger.info("[TUNNEL] : " +  config.getSni());
                // The proxy listens on the local port and forwards to the server's address and
                // port, using the chosen SNI.
                tp = new TcpProxy("testVpn", config.getLocalPort(), config.getRemoteIp(), config.getRemotePort(), "", "", config.getSni(), ctx);
                try
                {
                    // A failure to start the proxy is only logged; the VPN profile is still built
                    // and launched afterwards.
                    tp.serve();
                }
                catch(Exception e)
                {
                    OmLogger.logger.debug("HomeActivity","Exception ===" + Log.getStackTraceString(e));
                }
            }

            // A worker cancelled meanwhile (cancel(true) interrupts its thread) stops its tunnel
            // and starts no VPN.
            if (Thread.currentThread().isInterrupted()) {
                if (tp != null)
                    tp.stop();
                return;
            }
            configureAndStartVpn(selectedServer,config, ctx, selectedServer.cert);
        }

    }

    /**
     * Creating while a worker exists cancels it, drops the reference and recurses once. Because
     * the field is null by then, the recursion stops at one level.
     */
    private void createWorkerAsyncTask(final SelectedServer selectedServer, final Context ctx, final CredentialCheck.RequestType requestType){
        if(workerAsyncTask == null){
            workerAsyncTask = new AsyncTask<Object, Integer,Integer>(){

                @Override
                protected void onCancelled(Integer integer) {
                    super.onCancelled(integer);
                    Log.d("AsynkTask", "Oncancelled =="+integer);
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    Log.e("AsynkTask", "Oncancelled ==");
                }

                @Override
                protected Integer doInBackground(Object[] objects) {
                    OmLogger.logger.debug("WorkerAsynk", "Thread Start Running");
                    executeTask(selectedServer, ctx, requestType);
                    return null;
                }
            };
            // execute() queues on AsyncTask's serial executor, so a replacement starts only after
            // a cancelled task's doInBackground returns.
            workerAsyncTask.execute();
        }else{
            workerAsyncTask.cancel(true);
            OmLogger.logger.debug("WorkerAsynk", "Thread isCancelled=="+workerAsyncTask.isCancelled());
            workerAsyncTask = null;
            createWorkerAsyncTask(selectedServer, ctx, requestType);

        }
    }
    /**
     * Builds an OpenVPN client config for the server's protocol, saves it as the named profile and
     * launches it. If the generated text is blank, it launches the profile already saved under
     * that name. Any exception is printed and nothing starts.
     */
    private void configureAndStartVpn(SelectedServer selectedServer, Config config, Context ctx, String certificate)
    {
        OmLogger.logger.info("[TUNNEL] :: VPN Configure");
        try
        {
            ClientConfig cConfig;

            // Protocol 6 is a direct TCP connection to the server's IP and port with a /24 subnet.
            if (selectedServer.protocol == 6)
            {
                cConfig = new ClientConfig();
                cConfig.setClientName("client");
                cConfig.setProtocol("tcp");
                cConfig.setLocalPort(selectedServer.port);
                cConfig.setCipherMethod("AES-256-CBC");

                cConfig.setCompression(true);
                cConfig.setReplay(true);
                cConfig.setVerbLevel(3);

                cConfig.setIp(selectedServer.ip);
                cConfig.setSubnet("255.255.255.0");
                // Excluding the server's own address keeps traffic to the server outside the VPN.
                cConfig.setExcludedRoutes(config.getRemoteIp());
                // Cipher, compression and replay are each set twice in every branch; whichever
                // value ClientConfig keeps decides the profile, so change both calls together.
                cConfig.setCipherMethod("AES-128-CBC");
                cConfig.setCompression(false);
                cConfig.setReplay(false);

                StringBuilder cfg = cConfig.createConfig(ctx, certificate);
                Log.d(TAG, "configureAndStartVpn: InTcp");
                String vpnConfig = cfg.toString();
                OmLogger.logger.debug("HomeActivity","ng == " + vpnConfig);

                if(vpnConfig!=null&&vpnConfig.trim().length()>0){
                    VpnProfile profile = saveProfile(vpnConfig.getBytes(), ctx);
                    // A null profile means parsing or saving failed, and nothing is launched.
                    if (profile != null)
                    {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(profile,ctx);
                    }
                }else{
                    startVPN(ctx);
                }
            }
            else if (selectedServer.protocol == 5)
            {
                cConfig = new ClientConfig();
                cConfig.setClientName("client");
                cConfig.setProtocol("udp");
                cConfig.setLocalPort(selectedServer.port);
                Studio.log("TESTINGG UDPPort",String.valueOf(selectedServer.port));
                cConfig.setCipherMethod("AES-256-CBC");

                cConfig.setCompression(true);
                cConfig.setReplay(true);
                cConfig.setVerbLevel(3);

                cConfig.setSubnet("255.255.255.0");

                cConfig.setIp(selectedServer.ip);
                cConfig.setExcludedRoutes(config.getRemoteIp());
                cConfig.setCipherMethod("AES-128-CBC");
                cConfig.setCompression(false);
                cConfig.setReplay(false);
                String vpnConfig = cConfig.createConfig(ctx, certificate).toString();
                OmLogger.logger.debug("HomeActivity","ng ==" + vpnConfig);
                if(vpnConfig!=null&&vpnConfig.trim().length()>0){
                    VpnProfile profile = saveProfile(vpnConfig.getBytes(), ctx);
                    if (profile != null)
                    {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(profile,ctx);
                    }
                }else{
                    startVPN(ctx);
                }
            }
            else
            {
                cConfig = new ClientConfig();
                cConfig.setClientName("client");
                cConfig.setProtocol("tcp");
                cConfig.setLocalPort(1195);
                cConfig.setCipherMethod("AES-256-CBC");

                cConfig.setSubnet("255.255.255.255");
                cConfig.setCompression(true);
                cConfig.setReplay(true);
                cConfig.setVerbLevel(3);

                cConfig.setIp("127.0.0.1");
                // Overrides the 1195 set above with the proxy's random port, for example 1203.
                cConfig.setLocalPort(config.getLocalPort());
                // Uses the server address from the tunnel settings, since the config's IP here is
                // the loopback address.
                cConfig.setExcludedRoutes(config.getRemoteIp());
                cConfig.setCipherMethod("AES-128-CBC");
                cConfig.setCompression(false);
                cConfig.setReplay(false);
                String vpnConfig = cConfig.createConfig(ctx, certificate).toString();
                OmLogger.logger.debug("HomeActivity","ng ==" + vpnConfig);
                if(vpnConfig!=null&&vpnConfig.trim().length()>0){
                    VpnProfile profile = saveProfile(vpnConfig.getBytes(), ctx);
                    if (profile != null)
                    {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(profile,ctx);
                    }
                }else{
                    startVPN(ctx);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts LaunchVPN with the profile's UUID string as the extra, so ctx must be able to start
     * activities.
     */
    public void startVPN(VpnProfile profile, Context ctx) {
        Intent intent = new Intent(ctx, LaunchVPN.class);
        intent.putExtra(LaunchVPN.EXTRA_KEY, profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        ctx.startActivity(intent);
    }

    /**
     * Fallback that reuses the profile saved earlier under the fixed name; with no such profile,
     * it does nothing.
     */
    private void startVPN(Context ctx) {

        VpnProfile profile = ProfileManager.getInstance(ctx).getProfileByName(Constants.VPN_PROFILE_NAME);
        if (profile == null)
            return;

        Intent intent = new Intent(ctx, LaunchVPN.class);
        intent.putExtra(LaunchVPN.EXTRA_KEY, profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        ctx.startActivity(intent);
    }

    /**
     * Parses the config text as an OpenVPN config, renames the result to the fixed profile name,
     * then registers and saves both the profile and the profile list. Any exception returns null,
     * so the caller skips launching.
     */
    private VpnProfile saveProfile(byte[] configBytes, Context ctx)
    {
        VpnProfile profile = null;
        ConfigParser parser = new ConfigParser();

        try
        {
            InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(configBytes));
            parser.parseConfig(isr);
            profile = parser.convertProfile();

            ProfileManager profileManager = ProfileManager.getInstance(ctx);

            // The fixed name is what the fallback startVPN(Context) looks up.
            profile.mName = Constants.VPN_PROFILE_NAME;

            profileManager.addProfile(profile);
            profileManager.saveProfile(ctx, profile);
            profileManager.saveProfileList(ctx);
        }
        catch (Exception e)
        {
            return null;
        }

        return profile;
    }
    /**
     * Picks a uniform random index from 0 to size-1; with 4 servers, this is 0 to 3. An empty list
     * only shows a toast.
     */
    public void startQuickConnection(){
        if(serversDetailList.size()>0){
            randomGenerator = new Random();
            int random = randomGenerator.nextInt(serversDetailList.size());
            startConnection(serversDetailList.get(random));
        }else{
            Toast.makeText(getActivity(), "Server list is empty",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Skips the rebuild while a fragment tagged "CF" is present. The empty-text check runs on the
     * old list, and setRecyclerView then sets it again from the new one.
     */
    public void gotProvisiongResponse() {
        Log.e("ServerList", "Setting recycle view");
        ConnectionFragment fragment = (ConnectionFragment) getActivity().getSupportFragmentManager().findFragmentByTag("CF");
        if(fragment == null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(serversDetailList.size()>0){
                        noServerText.setVisibility(View.GONE);
                    }else{
                        noServerText.setVisibility(View.VISIBLE);
                    }
                    setRecyclerView();
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("ServerList", "Setting recycle view");
        ConnectionFragment fragment = (ConnectionFragment) getActivity().getSupportFragmentManager().findFragmentByTag("CF");
        // Rebuilds the list on each resume unless the fragment tagged "CF" is present.
        if(fragment == null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setRecyclerView();
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
