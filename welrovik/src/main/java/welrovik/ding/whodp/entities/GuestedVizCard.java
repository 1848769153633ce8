/*
 * Represents a hosted guest that can be handed to another host and later taken back; while that is
 * happening, a RelinquishingSession held in relinquishSession carries the hand-off. Subscribe and
 * relinquish messages are answered from cannedReplyTemplate when one is set. Otherwise, while a
 * live session exists, subscribers are redirected with a 302 to the session's active URL, and
 * subscribes with no live session go to HostedVizCard. relinquishMessage checks the target URL,
 * then the password (plain or MD5 hex), then reuses, replaces or starts a session.
 * sessionConcluded clears that session and stamps lastAssumed, and setPassword(Hashtable) lets a
 * client change the password, optionally sending the new one encrypted.
 */
package welrovik.ding.whodp.entities;

import welrovik.ding.util.ReplicatedDict;
import welrovik.ding.whodp.EntitySessionManager;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.datamodel.PersonalPresence;
import welrovik.ding.whodp.messages.DictDumpData;
import welrovik.ding.whodp.messages.RelinquishMessage;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.SubscribeMessage;
import welrovik.ding.whodp.messages.WhoDPData;
import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.ding.whodp.sessions.RelinquishingSession;
import welrovik.ding.whodp.sessions.Session;
import welrovik.security.BadCipherTextException;
import welrovik.security.Cipher;
import welrovik.util.Debug;

import com.objectspace.jgl.HashMap;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

/**
   GuestedVizCards are held on local WhoDPService's.   A GuestedVizCard
   represents a guest that may be relinquished to another host.
*/
public class GuestedVizCard extends HostedVizCard
    implements GuestPublishable
{
    
    /** When set, incoming messages are answered from this template
        instead of being processed.
    */
    protected ReplyMessage cannedReplyTemplate;
    
    /**
     * Leaves the entity manager first, then takes back any relinquished duties, then drops every
     * subscription and group membership.
     */
    public void removeFromEntityManager() {
        entityManager.remove(this);
        repossess();
        revokeAllSubscriptions(null);
        clearGroups();
    }
    
    /** entity holds this password to get back an entity relinquished to a remote host.*/
    private String _password;
    /**
     * Drawn from the shared SecureRandom at construction, then sent in the 401 and 302 replies to
     * relinquish messages.
     */
    public int salt;
    /**
     * Milliseconds since the epoch at which a RelinquishingSession last concluded; zero until the
     * first one does.
     */
    private long lastAssumed;
    /** the below relinquishSession will be non-null while relinquished */
    RelinquishingSession relinquishSession;
    /**
     * Returns null whenever no relinquish session is held.
     */
    public String getPeercpUrl() {
        if (relinquishSession == null) return null;
        return relinquishSession.getPeercpUrl();
    }
    public void setCannedReplyTemplate(ReplyMessage cannedReplyTemplate) {
        this.cannedReplyTemplate = cannedReplyTemplate;
    }
    public ReplyMessage getCannedReplyTemplate() {return cannedReplyTemplate;}
    
    
    private static Random rng = new SecureRandom();
    public static final String OLD_TAG ="old";
    public static final String NEW_TAG ="new";
    public static final String CIPHER_TAG = "cipher";
    public static final String GROUP_LIST_URL_SEPARATOR = " ";
    
    public GuestedVizCard() {
        this.newSalt();
    }
    public GuestedVizCard(ReplicatedDict prefs) {
        super(prefs);
        this.newSalt();
    }
    /** creates a WhoDP URL based on the stored localURI and the local WhoDPService if needed,
    and registers it with rememberCard().*/
    public URL whodpURL() {
        try {
            if (super.whodpURL() == null && (localURI() != null) && service != null) {
                URL url = new URL(service.serviceBase, localURI());
                pInfoURL = url;
                rememberCard(url.toString());
                return url;
            }
        } catch (MalformedURLException e) {
            if (Debug.on) Debug.printException(e);
        }
        return super.whodpURL();
    }
    
    /**
     * subscribeMessage reaches the verifier through entityManager.service, which this call sets. A
     * session manager that already exists is kept rather than replaced.
     */
    public void setupForService(WhoDPService whodpService) {
        this.service = whodpService;
        setEntityManager(service.entityManager);
        if (publishingSessions == null)
            publishingSessions = new EntitySessionManager(this.service);
    }
    
    private void newSalt() {
        salt = rng.nextInt();
    }
    public long getLastAssumedTime() {
        return lastAssumed;
    }
    
    public void setPassword(String pw) {
        _password = pw;
    }
    public String getPassword() { return _password;}
    
    /**
    Changes the password using the old and new password from the supplied table.
    If the CIPHER_TAG is present, the new password is encrypted with the
    hashed old one.
    @returns TRUE if the change was made
    */
    public boolean setPassword(Hashtable tagTable) {
        // Returns false when the old password is missing. With CIPHER_TAG present, the key is the
        // stored password if the client sent it in plain text; otherwise it is its MD5 hex, which
        // must equal what the client sent. For example, stored pw and client old equal to
        // md5Hex(pw) means NEW_TAG is decrypted with md5Hex(pw). Without CIPHER_TAG, only an exact
        // plain-text match replaces the password with NEW_TAG.
        String theirOld = (String) tagTable.get(OLD_TAG);
        if (theirOld == null) return false;
        if (tagTable.get(CIPHER_TAG) != null) {
            String md5Success;
            if (! theirOld.equals(_password))
                md5Success = Cipher.md5Hex(_password);
            else
                md5Success = _password;
            if (theirOld.equals(md5Success)) {
                // original MD5 hash matched, do the flip.
                try {
                    // A ciphertext that fails to decrypt leaves the stored password unchanged and
                    // reports failure.
                    setPassword(Cipher.decrypt((String) tagTable.get(NEW_TAG), md5Success ));
                } catch (BadCipherTextException bcte) {
                    return false;
                }
                return true;
            }
        } else
            // XXX allowing plaintext password
            if (theirOld.equals(_password)) {
                setPassword((String) tagTable.get(NEW_TAG));
                return true;
            }
        return false;
    }
    
    /** Hands the relinquished duties back, if the guest is relinquished. */
    public void repossess(RelinquishMessage rmsg) {
        if (relinquishSession != null) {
            relinquishSession.repossessDuties(rmsg);
        }
    }
    public void repossess() {
        if (relinquishSession != null) {
            relinquishSession.repossessDuties(null);
        }
    }
    
    public boolean isRelinquished() {
        // Stays true after the session has concluded, until sessionConcluded clears the field.
        return (relinquishSession == null) ? false : true;
    }
    
    /**
     * Call only while isRelinquished() is true, since it reads the session directly.
     */
    public String relinquishURLString() {
        return relinquishSession.activeURLString();
    }
    
    public void subscribeMessage(SubscribeMessage sm) {
        // The canned reply takes precedence over all other handling, including verification and
        // access checks.
        if (cannedReplyTemplate!= null) {
            _doCannedReply(sm);
            return;
        }
        // With no live session, subscription is handled normally by HostedVizCard.
        if (relinquishSession == null || relinquishSession.hasConcluded()) {
            super.subscribeMessage(sm);
            return;
        }
        // while relinquished, verified and permitted subscribers are redirected with a 302
        if (!(entityManager.service.verifier.verifyOriginator(sm))) {
            return;
        }
        HashMap data = sm.getSuggestedFields();
        if (!accessPolicy.allowsSubscriptionFor(sm.getWhodpFrom(), data)) {
            ReplyMessage denialReply = ReplyMessage.accessDeniedFor(sm);
            sm.service.sendSimple(denialReply);
            return;
        }
        // The ping is refreshed before each redirect that points the subscriber at the current
        // holder.
        relinquishSession.updatePing();
        ReplyMessage whodpReadjusterCall = new ReplyMessage(sm);
        whodpReadjusterCall.replyCode = 302;
        whodpReadjusterCall.setWhodpCurrent(relinquishSession.activeURLString());
        sm.service.sendSimple(whodpReadjusterCall);
    }
    private boolean authorizedAssumer(RelinquishMessage rmsg) {
        // With no password set, every relinquish request is refused. Otherwise the authorization
        // may be either the password itself or its MD5 hex.
        if (_password == null) return false;
        if (_password.equals(rmsg.getAuthorization())) return true;
        String reissuedMD5 = Cipher.md5Hex(_password);
        if (reissuedMD5 != null && reissuedMD5.equals(rmsg.getAuthorization())) return true;
        return false;
    }
    // Adds the URLs of the guest's group lists to the dump, if there are any.
    public WhoDPData whodpDumpForRelinquish() {
        Enumeration groups = getGroups();
        if (groups.hasMoreElements()) {
            // The prefs are cloned so that adding the group list leaves the card's own prezInfo
            // untouched.
            ReplicatedDict prefs = (ReplicatedDict) prezInfo.clone();
            String groupUrls = new String();
            while (groups.hasMoreElements()) {
                PeerGroup group = (PeerGroup) groups.nextElement();
                if (group.getGroupListServletURL() != null)
                    groupUrls = new StringBuffer(groupUrls).append
                    (group.getGroupListServletURL()).append(GROUP_LIST_URL_SEPARATOR).toString();
            }
            if (groupUrls.length() > 0) {
                PersonalPresence.setStringFor(PersonalPresence.GROUP_LIST_URLS,
                                              groupUrls, prefs);
                return new DictDumpData(prefs);
            }
        }
    return whodpDump();
    }
    
    private ReplyMessage _doCannedReply( WhoDPMessage msg) {
        ReplyMessage ourMsg = cannedReplyTemplate.cloneFor(msg);
        // A template carrying the DC field has that field removed, and the relinquish dump is set
        // as the reply content in its place.
        if (ourMsg.getOtherField("DC") != null) {
            ourMsg.clearOtherField("DC");
            ourMsg.setContent(whodpDumpForRelinquish());
        }
        msg.service.sendSimple(ourMsg);
        return ourMsg;
    }
    public void relinquishMessage(RelinquishMessage rmsg) {
        if (cannedReplyTemplate != null) {
            ReplyMessage ourMsg = _doCannedReply(rmsg);
            rmsg.service.whodpLog("rel " + ourMsg.methodTag(), rmsg.getTargetEntityString(), rmsg.peerAddress.ip);
            return;
        }
        
        // A REL naming a different WhoDP URL gets a 404 whose note names this card's host.
        if (rmsg.getVerifyWhodp() != null &&
        !(rmsg.getVerifyWhodp().equals(getWhodpURL().toString()))) {
            if (Debug.on) Debug.debugln("REL misdirect: " + rmsg.getVerifyWhodp()
                                        + "       is not: " + getWhodpURL().toString() );
            ReplyMessage fail = ReplyMessage.notFoundFor(rmsg);
            fail.setNote("improper name; try host " + getWhodpURL().getHost() + " instead");
            rmsg.service.sendSimple(fail);
            rmsg.service.whodpLog("rel 404", rmsg.getVerifyWhodp(), rmsg.peerAddress.ip);
            return;
        }
        // A failed authorization gets a 401 carrying the salt.
        if (!authorizedAssumer(rmsg)) {
            ReplyMessage deny = new ReplyMessage(rmsg);
            deny.replyCode = 401;
            deny.setNote("unauthorized");
            deny.setSalt(salt);
            rmsg.service.sendSimple(deny);
            rmsg.service.whodpLog("rel 401", rmsg.getTargetEntityString(), rmsg.peerAddress.ip);
            return;
        }
        // return the session that this REL must belong to, or create a new one:
        if (relinquishSession == null || relinquishSession.hasConcluded()) {
            relinquishSession = new RelinquishingSession(this);
            relinquishSession.peerAddress = rmsg.peerAddress;
            relinquishSession.relinquishMessage(rmsg);
            return;
        }
        if (relinquishSession.peerAddress.equals(rmsg.peerAddress)) {
            // A resent REL matches the session's client generation and initial confirmation
            // number, and is answered as a duplicate.
            if (relinquishSession.clientGeneration() == rmsg.getWhodpGeneration() &&
            relinquishSession.initialMessageConfirmationNumber == rmsg.getConfirmationNumber().
            intValue()) {
                relinquishSession.duplicateRelinquishMessage(rmsg);
                return;
            }
            // end the obsolete session and handle the message again
            relinquishSession.communicationObsoleteDeath();
            // The recursive call reaches the new-session branch only if communicationObsoleteDeath
            // leaves the session concluded or cleared.
            relinquishMessage(rmsg);
        } else {
            // the REL comes from a different host
            if (!rmsg.getRepossess()) {
                ReplyMessage reply = new ReplyMessage(rmsg);
                reply.replyCode = 302;
                reply.setSalt(salt);
                reply.setWhodpCurrent(relinquishSession.activeURLString());
                rmsg.service.sendSimple(reply);
                return;
            } else {
                // cede to usurper, start new relsession
                relinquishSession.repossessDuties(rmsg);
                relinquishSession = new RelinquishingSession(this);
                relinquishSession.peerAddress = rmsg.peerAddress;
                relinquishSession.relinquishMessage(rmsg);
                return;
            }
        }
    }
    public void sessionConcluded(Session session) {
        // Only the current session clears the field, yet lastAssumed is stamped for any concluding
        // RelinquishingSession.
        if (session == relinquishSession) {
            relinquishSession = null;
        }
        if (session instanceof RelinquishingSession)
            lastAssumed = (new Date()).getTime();
        super.sessionConcluded(session);
    }
    
}
