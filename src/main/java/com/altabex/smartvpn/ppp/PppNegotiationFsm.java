/*
 * Runs one PPP option negotiation (LCP or IPCP, chosen by the protocol number) as a table-driven
 * state machine, and sends every reply inside an SSTP data packet through the tunnel task's
 * writer. Callers feed it local events through run(Events) or received control frames through
 * run(PppControlFrame). The frame path turns the frame's code into an event, stores the frame in
 * recentFrame and looks up the (state, event) pair; the matching action then reads recentFrame to
 * parse options, echo identifiers or build replies. Outgoing requests are built from
 * desiredLocalOptions, which Nak and Reject replies rewrite in place, while incoming requests are
 * judged against acceptableRemoteOptions and desiredRemoteOptions. Accepted options accumulate in
 * the two negotiated lists, and exhausted retries or a fatal reject shut the tunnel down through
 * the VPN service.
 */
package com.altabex.smartvpn.ppp;

import com.altabex.smartvpn.MainActivity;
import com.altabex.smartvpn.R;
import com.altabex.smartvpn.UpdateUIMessage;
import com.altabex.smartvpn.service.SSLTunnelVpnService;
import com.altabex.smartvpn.service.SSLTunnelVpnTask;
import com.altabex.smartvpn.utils.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.tuple.Pair;

@SuppressWarnings("unused")
public class PppNegotiationFsm {

    /**
     * Keyed by (state, event). The commons-lang3 Pair compares by value, so a freshly built
     * Pair.of lookup finds the entry. A pair missing from the table means the event is ignored in
     * that state.
     */
    private final Map<Pair<Constants.States, Constants.Events>, FsmAction> transitionTable;
    private final Callable<Void> thisLayerUpCallback;
    /**
     * Options put in every outgoing Configure-Request. This is the caller's list, not a copy, and
     * it is edited in place: a Nak replaces values and a Reject removes entries.
     */
    private final ArrayList<PppControlOption> desiredLocalOptions;
    /**
     * Types and values this side accepts from the peer. An entry's tried flag is set once it has
     * been offered back in a Nak, so each entry is suggested at most once.
     */
    private final ArrayList<PppControlOption> acceptableRemoteOptions;
    /**
     * Option types the peer's Configure-Request must contain; any missing type is Nak'd back with
     * this entry's value.
     */
    private final ArrayList<PppControlOption> desiredRemoteOptions;
    /**
     * Filled from each Configure-Ack received and read through getLocalOption and getLocalOptions.
     */
    private final ArrayList<PppControlOption> negotiatedLocalOptions;
    /**
     * Filled from each peer Configure-Request that passes evaluation. A type accepted more than
     * once is appended again, and getRemoteOption returns the earliest copy.
     */
    private final ArrayList<PppControlOption> negotiatedRemoteOptions;
    private final short protocol;
    private final String tag;
    /**
     * run() writes this before each action, and some actions overwrite it, so the value after
     * run() returns is whatever was set last.
     */
    private Constants.States currentState = Constants.States.Initial;
    private PppControlFrame recentFrame; //The last received PPP Control Frame that invoked an action
    /**
     * Counts Configure-Request retransmissions on timeout. It is reset by the Open and Close
     * transitions and by most Ack and Nak transitions.
     */
    private int restartCounter = 0;

    /**
     * Only fills the transition table; nothing is sent until an event arrives, and the machine
     * starts in Initial. The option lists are kept by reference, so later edits by either side are
     * shared.
     */
    public PppNegotiationFsm(short protocol, Callable<Void> thisLayerUpCallback, ArrayList<PppControlOption> desiredLocalOptions, ArrayList<PppControlOption> acceptableRemoteOptions, ArrayList<PppControlOption> desiredRemoteOptions) {

        // Any protocol other than PPP_LCP is labelled IPCP.
        this.tag = (protocol == Constants.PPP_LCP) ? "LCP" : "IPCP";
        this.negotiatedLocalOptions = new ArrayList<>();
        this.negotiatedRemoteOptions = new ArrayList<>();
        this.desiredLocalOptions = desiredLocalOptions;
        this.acceptableRemoteOptions = acceptableRemoteOptions;
        this.protocol = protocol;
        this.thisLayerUpCallback = thisLayerUpCallback;
        this.desiredRemoteOptions = desiredRemoteOptions;
        this.transitionTable = new HashMap<>();

        //#region Populate State Table

        transitionTable.put(Pair.of(Constants.States.Initial, Constants.Events.Open), new FsmAction(Constants.States.Closed, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Open from Initial lands in Closed but already invokes the layer-up callback; a
                // second Open, from Closed, is what starts negotiation.
                thisLayerUp();
                restartCounter = 0;
                return null;
            }
        }));

        // Up from Initial only moves to Closed, with no action.
        transitionTable.put(Pair.of(Constants.States.Initial, Constants.Events.Up), new FsmAction(Constants.States.Closed, null));

        // Closed plus Open starts negotiation by sending the first Configure-Request and moving to
        // ReqSent.
        transitionTable.put(Pair.of(Constants.States.Closed, Constants.Events.Open), new FsmAction(Constants.States.ReqSent, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                restartCounter = 0;
                // The request always carries the current desiredLocalOptions and a fresh
                // identifier, so only the Ack, Nak or Reject for this request passes the
                // identifier check in run(PppControlFrame).
                sendControlFrameWithOptions(Constants.PPP_CONFIG_REQ, desiredLocalOptions, PPP.getNewIdentifier());
                currentState = Constants.States.ReqSent;
                return null;
            }
        }));

        // A Terminate-Ack while Closing finishes the close: the state becomes Closed and nothing
        // is sent.
        transitionTable.put(Pair.of(Constants.States.Closing, Constants.Events.RecTermAck), new FsmAction(Constants.States.Closed, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                return null;
            }
        }));

        // Transitions whose next state is ToBeAccessed let the action choose the real state, and
        // every branch of these actions sets currentState. If the action throws before that
        // assignment, the machine stays in ToBeAccessed, which has no table entries, so later
        // events are ignored.
        transitionTable.put(Pair.of(Constants.States.ReqSent, Constants.Events.Timeout), new FsmAction(Constants.States.ToBeAccessed, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The post-increment compares the old count. With a limit of 3, counts 0, 1 and 2
                // each resend; the fourth timeout (count 3) shuts the tunnel down and moves to
                // Stopped.
                if (restartCounter++ < Constants.PPP_RESTART_LIMIT) {
                    sendControlFrameWithOptions(Constants.PPP_CONFIG_REQ, desiredLocalOptions, PPP.getNewIdentifier());
                    currentState = Constants.States.ReqSent;
                } else {
                    SSLTunnelVpnService.getInstance().ShutDownTunnel();
                    currentState = Constants.States.Stopped;
                }
                return null;
            }
        }));

        // The peer acknowledged our request, so its echoed options become negotiated local options
        // and the layer waits in AckRecvd for the peer's own request.
        transitionTable.put(Pair.of(Constants.States.ReqSent, Constants.Events.RecConAck), new FsmAction(Constants.States.AckRecvd, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                finalizeNegotiatedLocalOptions();
                restartCounter = 0;
                return null;
            }
        }));

        // A peer request is acked only when evaluateConfigureRequest returns true. Otherwise that
        // method has already sent a Nak or Reject, and the machine keeps waiting in ReqSent.
        transitionTable.put(Pair.of(Constants.States.ReqSent, Constants.Events.RecConReq), new FsmAction(Constants.States.ToBeAccessed, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (evaluateConfigureRequest()) {
                    currentState = Constants.States.AckSent;
                    // The Ack echoes the peer's options exactly as parsed and reuses its
                    // identifier so the peer can match the reply.
                    sendControlFrameWithOptions(Constants.PPP_CONFIG_ACK, getOptionsFromRecentFrame(), recentFrame.identifier);
                } else {
                    currentState = Constants.States.ReqSent;
                }
                return null;
            }
        }));

        // Both Configure-Nak and Configure-Reject arrive as RecConNak; updateDesiredLocalOptions
        // tells them apart from recentFrame.code.
        transitionTable.put(Pair.of(Constants.States.ReqSent, Constants.Events.RecConNak), new FsmAction(Constants.States.ReqSent, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                restartCounter = 0;
                // Zero means the desired options could be adjusted, so a new request with a fresh
                // identifier goes out. A non-zero count means a required option was rejected, and
                // the tunnel is shut down.
                if (updateDesiredLocalOptions() == 0)
                    sendControlFrameWithOptions(Constants.PPP_CONFIG_REQ, desiredLocalOptions, PPP.getNewIdentifier());
                else {
                    SSLTunnelVpnService.getInstance().ShutDownTunnel();
                    currentState = Constants.States.Stopped;
                }
                return null;
            }
        }));

        // A Terminate-Request in ReqSent or Opened is answered with a Terminate-Ack, and the
        // machine returns to Initial, so negotiation restarts only after further Open events.
        transitionTable.put(Pair.of(Constants.States.ReqSent, Constants.Events.RecTermReq), new FsmAction(Constants.States.Initial, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                sendTerminateAck();
                return null;
            }
        }));

        // An unknown code leaves the state unchanged and is answered with a Code-Reject.
        transitionTable.put(Pair.of(Constants.States.ReqSent, Constants.Events.RecUnknownCode), new FsmAction(Constants.States.ReqSent, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                sendCodeReject();
                return null;
            }
        }));

        // RecXRej leads to shutdown and Stopped. run(PppControlFrame) never produces this event,
        // so only run(Events) can deliver it.
        transitionTable.put(Pair.of(Constants.States.ReqSent, Constants.Events.RecXRej), new FsmAction(Constants.States.Stopped, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                SSLTunnelVpnService.getInstance().ShutDownTunnel();
                currentState = Constants.States.Stopped;
                return null;
            }
        }));

        // Same retry rule as the ReqSent timeout: resend and fall back to ReqSent, or stop once
        // the limit is reached.
        transitionTable.put(Pair.of(Constants.States.AckRecvd, Constants.Events.Timeout), new FsmAction(Constants.States.ToBeAccessed, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (restartCounter++ < Constants.PPP_RESTART_LIMIT) {
                    sendControlFrameWithOptions(Constants.PPP_CONFIG_REQ, desiredLocalOptions, PPP.getNewIdentifier());
                    currentState = Constants.States.ReqSent;
                } else {
                    SSLTunnelVpnService.getInstance().ShutDownTunnel();
                    currentState = Constants.States.Stopped;
                }
                return null;
            }
        }));

        // With our request already acked, accepting the peer's request completes both directions.
        // The state becomes Opened before the Ack is sent, and the layer-up callback runs after
        // it.
        transitionTable.put(Pair.of(Constants.States.AckRecvd, Constants.Events.RecConReq), new FsmAction(Constants.States.ToBeAccessed, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (evaluateConfigureRequest()) {
                    currentState = Constants.States.Opened;
                    sendControlFrameWithOptions(Constants.PPP_CONFIG_ACK, getOptionsFromRecentFrame(), recentFrame.identifier);
                    thisLayerUp();
                } else
                    currentState = Constants.States.AckRecvd;
                return null;
            }
        }));

        // Unlike the ReqSent case, this path does not reset restartCounter. A successful update
        // resends the request, and the table moves the state to ReqSent.
        transitionTable.put(Pair.of(Constants.States.AckRecvd, Constants.Events.RecConNak), new FsmAction(Constants.States.ReqSent, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (updateDesiredLocalOptions() == 0)
                    sendControlFrameWithOptions(Constants.PPP_CONFIG_REQ, desiredLocalOptions, PPP.getNewIdentifier());
                else {
                    SSLTunnelVpnService.getInstance().ShutDownTunnel();
                    currentState = Constants.States.Stopped;
                }
                return null;
            }
        }));

        // In AckSent a repeated peer request is evaluated again: acceptance acks it again and
        // stays in AckSent, while a Nak or Reject drops back to ReqSent.
        transitionTable.put(Pair.of(Constants.States.AckSent, Constants.Events.RecConReq), new FsmAction(Constants.States.ToBeAccessed, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (evaluateConfigureRequest()) {
                    sendControlFrameWithOptions(Constants.PPP_CONFIG_ACK, getOptionsFromRecentFrame(), recentFrame.identifier);
                    currentState = Constants.States.AckSent;
                } else {
                    currentState = Constants.States.ReqSent;
                }
                return null;
            }
        }));

        transitionTable.put(Pair.of(Constants.States.AckSent, Constants.Events.RecXRej), new FsmAction(Constants.States.Stopped, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                SSLTunnelVpnService.getInstance().ShutDownTunnel();
                return null;
            }
        }));

        // Our request is acked after we already acked the peer's, so negotiation completes: the
        // acked options are stored and the callback runs in Opened.
        transitionTable.put(Pair.of(Constants.States.AckSent, Constants.Events.RecConAck), new FsmAction(Constants.States.Opened, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                restartCounter = 0;
                finalizeNegotiatedLocalOptions();
                thisLayerUp();
                return null;
            }
        }));

        // A Nak or Reject in AckSent resends the adjusted request and keeps AckSent as the next
        // state.
        transitionTable.put(Pair.of(Constants.States.AckSent, Constants.Events.RecConNak), new FsmAction(Constants.States.AckSent, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                restartCounter = 0;
                if (updateDesiredLocalOptions() == 0)
                    sendControlFrameWithOptions(Constants.PPP_CONFIG_REQ, desiredLocalOptions, PPP.getNewIdentifier());
                else {
                    SSLTunnelVpnService.getInstance().ShutDownTunnel();
                    currentState = Constants.States.Stopped;
                }
                return null;
            }
        }));

        // A timeout in AckSent resends the request and stays in AckSent; the limit check matches
        // the ReqSent timeout.
        transitionTable.put(Pair.of(Constants.States.AckSent, Constants.Events.Timeout), new FsmAction(Constants.States.ToBeAccessed, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (restartCounter++ < Constants.PPP_RESTART_LIMIT) {
                    sendControlFrameWithOptions(Constants.PPP_CONFIG_REQ, desiredLocalOptions, PPP.getNewIdentifier());
                    currentState = Constants.States.AckSent;
                } else {
                    SSLTunnelVpnService.getInstance().ShutDownTunnel();
                    currentState = Constants.States.Stopped;
                }
                return null;
            }
        }));

        // RecXRej in AckSent resets the counter, shuts the tunnel down and moves to Stopped.
        transitionTable.put(Pair.of(Constants.States.AckSent, Constants.Events.RecXRej), new FsmAction(Constants.States.Stopped, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                restartCounter = 0;
                SSLTunnelVpnService.getInstance().ShutDownTunnel();
                return null;
            }
        }));

        transitionTable.put(Pair.of(Constants.States.Opened, Constants.Events.RecTermReq), new FsmAction(Constants.States.Initial, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                sendTerminateAck();
                return null;
            }
        }));

        // Close from Opened sends a Terminate-Request with a fresh identifier and waits in Closing
        // for the Terminate-Ack.
        transitionTable.put(Pair.of(Constants.States.Opened, Constants.Events.Close), new FsmAction(Constants.States.Closing, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                sendTerminateRequest();
                restartCounter = 0;
                return null;
            }
        }));

        //#endregion
    }

    /**
     * Linear search of the negotiated remote options by type. Returns the first match, or null if
     * no accepted peer request contained that type.
     */
    public PppControlOption getRemoteOption(byte optionCode) {
        for (int i = 0; i < negotiatedRemoteOptions.size(); i++) {
            if (negotiatedRemoteOptions.get(i).type == optionCode) {
                return negotiatedRemoteOptions.get(i);
            }
        }
        return null;
    }

    /**
     * Same lookup over the options taken from Configure-Ack frames.
     */
    public PppControlOption getLocalOption(byte optionCode) {
        for (int i = 0; i < negotiatedLocalOptions.size(); i++) {
            if (negotiatedLocalOptions.get(i).type == optionCode) {
                return negotiatedLocalOptions.get(i);
            }
        }
        return null;
    }


    /**
     * Returns the live list, so callers see later additions, and any changes they make affect this
     * machine.
     */
    public ArrayList<PppControlOption> getRemoteOptions() {
        return negotiatedRemoteOptions;
    }

    public ArrayList<PppControlOption> getLocalOptions() {
        return negotiatedLocalOptions;
    }

    /**
     * Parses the option bytes of recentFrame; subtracting 4 leaves out the PPP control header of
     * code, identifier and two-byte length.
     */
    private ArrayList<PppControlOption> getOptionsFromRecentFrame() {
        return PacketUtilities.parseControlOptions(recentFrame.data, recentFrame.length - 4);
    }

    /**
     * Appends every option echoed in the received Configure-Ack. Each Ack appends, so options from
     * a later Ack follow the earlier ones.
     */
    private void finalizeNegotiatedLocalOptions() {
        ArrayList<PppControlOption> options = PacketUtilities.parseControlOptions(recentFrame.data, recentFrame.length - 4);
        for (int i = 0; i < options.size(); i++) {
            negotiatedLocalOptions.add(options.get(i));
        }
    }

    /**
     * Builds the PPP frame for this machine's protocol and fills a control frame with the code,
     * identifier and options in list order. It then wraps the bytes in an SSTP data packet
     * (version 0) and writes it through the tunnel task's writer. A null list sends no options,
     * and write exceptions propagate to the action, where run() prints them.
     */
    private void sendControlFrameWithOptions(byte code, ArrayList<PppControlOption> options, byte identifier) throws Exception {
        PppFrame pppFrame = PacketUtilities.buildPppFrame(protocol);
        PppControlFrame pppControlFrame = PacketUtilities.buildPppControlFrame(code, identifier);
        if (options != null) {
            for (int i = 0; i < options.size(); i++) {
                pppControlFrame.addControlOption(options.get(i));
            }
        }
        pppFrame.setInfo(pppControlFrame.toBytes().array());
        SstpPacket packet = new SstpPacket();
        packet.command = Constants.SSTP_CMD_DATA;
        packet.version = 0;
        packet.setData(pppFrame.toBytes());
        SstpUtilities.writePacket(SSLTunnelVpnTask.getInstance().writer, packet);
    }

    /**
     * The Code-Reject gets a fresh identifier and carries the received frame's whole data buffer,
     * not just its option bytes.
     */
    private void sendCodeReject() throws Exception {
        PppFrame frame = PacketUtilities.buildPppFrame(protocol);
        PppControlFrame actualFrame = PacketUtilities.buildPppControlFrame(Constants.PPP_CODE_REJECT, PPP.getNewIdentifier());
        actualFrame.addData(recentFrame.data.array());
        frame.setInfo(actualFrame.toBytes().array());
        SstpPacket packet = new SstpPacket();
        packet.command = Constants.SSTP_CMD_DATA;
        packet.version = 0;
        packet.setData(frame.toBytes());
        SstpUtilities.writePacket(SSLTunnelVpnTask.getInstance().writer, packet);
    }

    /**
     * A Terminate-Request with a fresh identifier and no data.
     */
    private void sendTerminateRequest() throws Exception {
        PppFrame frame = PacketUtilities.buildPppFrame(protocol);
        PppControlFrame actualFrame = PacketUtilities.buildPppControlFrame(Constants.PPP_TERMINATE_REQ, PPP.getNewIdentifier());
        frame.setInfo(actualFrame.toBytes().array());
        SstpPacket packet = new SstpPacket();
        packet.command = Constants.SSTP_CMD_DATA;
        packet.version = 0;
        packet.setData(frame.toBytes());
        SstpUtilities.writePacket(SSLTunnelVpnTask.getInstance().writer, packet);
    }

    /**
     * The Terminate-Ack reuses the identifier of the Terminate-Request in recentFrame so the peer
     * can match it.
     */
    private void sendTerminateAck() throws Exception {
        PppFrame frame = PacketUtilities.buildPppFrame(protocol);
        PppControlFrame actualFrame = PacketUtilities.buildPppControlFrame(Constants.PPP_TERMINATE_ACK, recentFrame.identifier);
        frame.setInfo(actualFrame.toBytes().array());
        SstpPacket packet = new SstpPacket();
        packet.command = Constants.SSTP_CMD_DATA;
        packet.version = 0;
        packet.setData(frame.toBytes());
        SstpUtilities.writePacket(SSLTunnelVpnTask.getInstance().writer, packet);
    }

    /**
     * Applies the peer's Nak or Reject to desiredLocalOptions and returns how many rejected
     * options could not be dropped. A Nak always returns 0. For example, a Reject listing two
     * types, one of them a must option with non-zero data, returns 1, and the caller shuts the
     * tunnel down.
     */
    private int updateDesiredLocalOptions() throws Exception {

        int emptyOption = 0;
        ArrayList<PppControlOption> options = PacketUtilities.parseControlOptions(recentFrame.data, recentFrame.length - 4);
        if (recentFrame.code == Constants.PPP_CONFIG_NAK) {
            //NAK
            for (int i = 0; i < options.size(); i++) {
                updateOption(options.get(i));
            }

        } else if (recentFrame.code == Constants.PPP_CONFIG_REJECT) {
            //Reject
            for (int i = 0; i < options.size(); i++) {
                emptyOption += removeOptionFromList(desiredLocalOptions, options.get(i));
            }
        }

        return emptyOption;

    }

    /**
     * Finds the first desiredLocalOptions entry with the rejected type. The entry is kept only if
     * it is a must option whose data is non-empty and not all zeros; then the user is told the
     * connection failed and 1 is returned. Otherwise the entry is removed. A type never requested
     * also returns 0.
     */
    private int removeOptionFromList(ArrayList<PppControlOption> optionList, PppControlOption optionToRemove) {
        for (int i = 0; i < desiredLocalOptions.size(); i++) {
            if (desiredLocalOptions.get(i).type == optionToRemove.type) {

                byte[] zeros;
                int dataLength = desiredLocalOptions.get(i).data.capacity();
                if (dataLength == 0) {
                    dataLength = 1;
                }

                zeros = new byte[dataLength];

                // Example: a must option with data {0,0,0,0} equals the zero array and is removed,
                // while one with {0,0,0,1} is kept and the rejection counts as 1.
                if (desiredLocalOptions.get(i).must == true && desiredLocalOptions.get(i).data.capacity() != 0 && !Arrays.equals(desiredLocalOptions.get(i).data.array(), zeros)) {
                    MainActivity.getInstance().sendUpdateUIMessage(new UpdateUIMessage(Constants.UpdateUIAction.ToastMessage, MainActivity.getInstance().getString(R.string.status_connectfail)));
                    return 1;
                }
                desiredLocalOptions.remove(i);
                return 0;
            }
        }
        return 0;
    }

    /**
     * Replaces the data of every desiredLocalOptions entry of the Nak'd type with the peer's
     * suggested value. Must options holding non-zero data keep their value, so the next request
     * proposes it again. A Nak for a type never requested changes nothing.
     */
    private void updateOption(PppControlOption optionToEvaluate) {
        for (int i = 0; i < desiredLocalOptions.size(); i++) {
            if (desiredLocalOptions.get(i).type == optionToEvaluate.type) {

                byte[] zeros;
                int dataLength = desiredLocalOptions.get(i).data.capacity();
                if (dataLength == 0) {
                    dataLength = 1;
                }

                zeros = new byte[dataLength];

                //Must Option has data set. Skip it.
                if (desiredLocalOptions.get(i).must == true && desiredLocalOptions.get(i).data.capacity() != 0 && !Arrays.equals(desiredLocalOptions.get(i).data.array(), zeros)) {
                    continue;
                }

                //In all other cases update.
                desiredLocalOptions.get(i).updateData(optionToEvaluate.data.array());
            }
        }
    }


    /**
     * A type counts as recognized when any acceptable remote entry has it, whatever its value.
     */
    private boolean isOptionRecognized(byte optionType) {
        //Check all options from Remote-acceptable list to see if the option type exists there.
        for (int i = 0; i < acceptableRemoteOptions.size(); i++) {
            if (acceptableRemoteOptions.get(i).type == optionType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Judges recentFrame as a peer Configure-Request in fixed stages, and at the first failing
     * stage replies with the peer's identifier and returns false. First, unknown types are
     * Rejected. Next, any desiredRemoteOptions type the peer left out is Nak'd. Last, values not
     * accepted are Nak'd with an untried alternative, or Rejected when none remains. Only a
     * request passing every stage is recorded and returns true, leaving the caller to send the
     * Ack.
     */
    private boolean evaluateConfigureRequest() throws Exception {

        ArrayList<PppControlOption> remoteRequestedOptions = PacketUtilities.parseControlOptions(recentFrame.data, recentFrame.length - 4);
        ArrayList<PppControlOption> rejectList = new ArrayList<>();
        ArrayList<PppControlOption> desiredOptionList = new ArrayList<>();
        //Check for unknown remote options.
        for (int i = 0; i < remoteRequestedOptions.size(); i++) { //For each option in remote request. (1st Pri)
            if (!isOptionRecognized(remoteRequestedOptions.get(i).type)) { //If local does not recognize any option in remote request list
                rejectList.add(remoteRequestedOptions.get(i)); //Add it to reject-list.
            }
        }

        // A Reject at this stage ends evaluation, so missing or wrong-valued options are raised
        // only on the peer's next request.
        if (rejectList.size() > 0) {
            sendControlFrameWithOptions(Constants.PPP_CONFIG_REJECT, rejectList, recentFrame.identifier);
            return false;
        }

        //Add all the Remote Mandatory options are missing, to the desiredOptionList.
        for (int i = 0; i < desiredRemoteOptions.size(); i++) {
            //If remote request does not contain a local-mandatory option.
            if (!optionExistsInList(remoteRequestedOptions, desiredRemoteOptions.get(i).type)) {
                //Add the local-mandatory option to desiredOptionList.
                desiredOptionList.add(desiredRemoteOptions.get(i));
            }
        }

        if (desiredOptionList.size() > 0) {
            sendControlFrameWithOptions(Constants.PPP_CONFIG_NAK, desiredOptionList, recentFrame.identifier);
            return false;
        }

        // desiredOptionList is empty here, because a non-empty one would already have been Nak'd
        // and returned.
        for (int i = 0; i < remoteRequestedOptions.size(); i++) {
            boolean isOptionAcceptable = isOptionAcceptable(remoteRequestedOptions.get(i));
            //If the remote option is not acceptable, try to find an acceptable option.
            if (!isOptionAcceptable) {
                //Try finding an option which is untried, return it if found.
                PppControlOption acceptableOption = selectAnAcceptableOption(remoteRequestedOptions.get(i));
                if (acceptableOption != null) {
                    desiredOptionList.add(acceptableOption);
                } else {
                    //If no acceptable option is left, then reject the entire option.
                    rejectList.add(remoteRequestedOptions.get(i));
                }
            }
        }

        // If any option has no alternative left, only the Reject is sent. Nak suggestions
        // collected in the same pass are dropped, though their tried flags stay set.
        if (rejectList.size() > 0) {
            sendControlFrameWithOptions(Constants.PPP_CONFIG_REJECT, rejectList, recentFrame.identifier);
            return false;
        }

        if (desiredOptionList.size() > 0) {
            sendControlFrameWithOptions(Constants.PPP_CONFIG_NAK, desiredOptionList, recentFrame.identifier);
            return false;
        }

        // Every option of the accepted request is recorded as parsed, including ones with empty
        // data.
        for (int i = 0; i < remoteRequestedOptions.size(); i++) {
            negotiatedRemoteOptions.add(remoteRequestedOptions.get(i));
        }
        return true;

    }


    private boolean optionExistsInList(ArrayList<PppControlOption> list, byte optionType) {
        //Check all options in the given list.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).type == optionType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first acceptable entry of the same type not yet offered and marks it tried.
     * Nothing here clears tried, so with two acceptable entries for a type the peer can be steered
     * twice before that option is rejected.
     */
    private PppControlOption selectAnAcceptableOption(PppControlOption optionToEvaluate) {
        for (int i = 0; i < acceptableRemoteOptions.size(); i++) {
            if (acceptableRemoteOptions.get(i).type == optionToEvaluate.type && !acceptableRemoteOptions.get(i).tried) {
                acceptableRemoteOptions.get(i).tried = true;
                return acceptableRemoteOptions.get(i);
            }
        }
        return null;
    }

    /**
     * A requested option is acceptable when a same-type entry has no data, has data identical to
     * the request's backing array, or has a zero first data byte, which acts as any-value.
     * Example: an entry with data {0,0,0,0} accepts any value the peer proposes.
     */
    private boolean isOptionAcceptable(PppControlOption optionToEvaluate) {
        for (int i = 0; i < acceptableRemoteOptions.size(); i++) {
            if (acceptableRemoteOptions.get(i).type == optionToEvaluate.type) {
                //If acceptable remote Option has no data.
                if (acceptableRemoteOptions.get(i).data.capacity() == 0) {
                    return true;
                }
                //Check if the acceptable option-data is equal to the remote option's data.
                if (Arrays.equals(acceptableRemoteOptions.get(i).data.array(), optionToEvaluate.data.array())) {
                    return true;
                }
                if (acceptableRemoteOptions.get(i).data.array()[0] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Exceptions from the callback are swallowed, so a failing layer-up handler cannot abort the
     * transition.
     */
    private void thisLayerUp() {
        try {
            thisLayerUpCallback.call();
        } catch (Exception ignored) {
        }
    }

    /**
     * Can return ToBeAccessed only if an action failed before choosing the real state.
     */
    public Constants.States getCurrentState() {
        return currentState;
    }

    /**
     * Looks up the action for the current state and event and ignores unknown pairs. The next
     * state is set before the action runs, so the action may overwrite it; its exceptions are
     * printed, not rethrown.
     */
    public void run(Constants.Events recentEvent) {

        FsmAction recentAction = transitionTable.get(Pair.of(currentState, recentEvent));
        if (recentAction == null) {
            return;
        }

        currentState = recentAction.getNextState();
        try {
            if (recentAction.getAction() != null)
                recentAction.getAction().call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a received control frame's code to an event. An Ack, Nak or Reject whose identifier
     * differs from PPP.getCurrentIdentifier() is dropped before recentFrame changes, so stale
     * replies to earlier requests have no effect.
     */
    public void run(PppControlFrame receivedFrame) {
        Constants.Events event;
        switch (receivedFrame.code) {
            case Constants.PPP_CONFIG_REQ:
                event = Constants.Events.RecConReq;
                break;

            case Constants.PPP_CONFIG_ACK:
                if (receivedFrame.identifier != PPP.getCurrentIdentifier()) {
                    return;
                }
                event = Constants.Events.RecConAck;
                break;

            case Constants.PPP_CONFIG_NAK:

            // Nak falls through to Reject, so both become RecConNak.
            case Constants.PPP_CONFIG_REJECT:
                if (receivedFrame.identifier != PPP.getCurrentIdentifier()) {
                    return;
                }
                event = Constants.Events.RecConNak;
                break;

            case Constants.PPP_TERMINATE_REQ:
                event = Constants.Events.RecTermReq;
                break;

            case Constants.PPP_TERMINATE_ACK:
                event = Constants.Events.RecTermAck;
                break;

            default:
                event = Constants.Events.RecUnknownCode;
        }
        // Actions read recentFrame, so it must be set before the lookup; it is kept even when no
        // transition matches.
        recentFrame = receivedFrame;

        try {
            // Every frame that reaches this point waits 100 ms before it is handled, even if the
            // current state has no transition for it.
            Thread.sleep(100);
        } catch (Exception ignored) {

        }

        FsmAction recentAction = transitionTable.get(Pair.of(currentState, event));
        if (recentAction == null) {

            return;
        }

        // As in run(Events), the next state is committed before the action, and a transition
        // without an action stops here.
        currentState = recentAction.getNextState();
        if (recentAction.getAction() == null) {
            return;
        }

        try {
            recentAction.getAction().call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display names for the states: hyphenated names for the three negotiation states, and a
     * fallback for any other value.
     */
    private String getStateString(Constants.States currentState) {
        switch (currentState) {
            case Initial:
                return "Initial";
            case Opened:
                return "Opened";
            case Closed:
                return "Closed";
            case ReqSent:
                return "Req-Sent";
            case AckRecvd:
                return "Ack-Rcvd";
            case AckSent:
                return "Ack-Sent";
            case Closing:
                return "Closing";
            case ToBeAccessed:
                return "ToBeAccessed";
            default:
                return "Unknown State";
        }
    }

}
