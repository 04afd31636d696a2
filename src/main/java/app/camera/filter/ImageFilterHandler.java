/*
 * Serves as a multi-role object whose final type field, set by the constructor, decides what
 * payload and state hold and which branch of the shared methods runs. As a signature verifier,
 * init must run first, then writeByte or writeBlock feed the message and verifySignature checks
 * it. Type 16 buffers the message for an Ed25519 key, type 15 hashes it for a DSA or ECDSA check,
 * and other types hash it and compare it with an RSA-style decoded block. As a certificate handle,
 * state is a PublicKeyInfo: createSigner maps a TLS signature scheme code to a verifier and
 * rejects keys or parameters that do not fit. Other methods act as editor, bottom-sheet and dialog
 * callbacks on presenters held in state or payload, trim and report log files, load a
 * ConstraintSet from XML, build EC domains from named groups, and build per-stage cache keys for
 * composite rendering.
 */
package app.camera.filter;

import keyexchange.Curve;
import keyexchange.CurvePoint;
import keyexchange.ExchangeProvider;

import util.FrameSize;

import der.EncodableObject;
import der.ObjectIdentifier;
import asn.ShowErrorAction;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;

import com.alipay.tscenter.biz.rpc.deviceFp.BugTrackMessageService;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import app.compat.LibraryMembers;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.mm.camera.editor.BitmapCache;
import com.mm.camera.editor.CompositeRenderer;
import com.mm.camera.editor.ImageStudioActivity;

import signing.CipherParams;
import signing.CryptoServices;
import signing.HashEngine;
import signing.ServiceConstraints;
import signing.ServicePurpose;
import signing.SignatureVerifier;

import crypto.AccessoryInfo;
import crypto.BlockEncoding;

import tls.ByteReader;
import protocol.ProtocolException;
import tls.TlsHelper;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import app.camera.CompositeTask;
import app.camera.EncoderConfig;

import keys.AsymmetricKey;
import keys.DsaDomain;
import keys.DsaKey;
import keys.EcDomain;
import keys.EcKey;
import keys.Ed25519Key;
import keys.Ed448Key;
import keys.RandomizedParams;
import keys.RsaKey;

import keyparams.KeyHolder;

import app.editor.BackgroundConfig;
import app.editor.BottomMenuCallback;
import app.editor.CompactPanelView;
import app.editor.CutoutPresenter;
import app.editor.EditListener;
import app.editor.EditorCallback2;
import app.editor.EditorEventAdapter;
import app.editor.EditorSession2;
import app.editor.EditorUpdateTask2;
import app.editor.EnhancementWorkspaceView;
import app.editor.ExportOptions;
import app.editor.ImageOps;
import app.editor.ImageStudioProject;
import app.editor.ImageStudioWorkspace;
import app.editor.StudioCallbacks;
import app.editor.StudioHistoryEntry;

import androidx.constraintlayout.widget.ConstraintAttribute;
import androidx.constraintlayout.widget.ConstraintSet;

import buffer.SignatureBuffer;

import app.device.IdentifierHelper;
import selectedFilter.ReportHandler;

import util.FileStore;
import util.ViewUtils;

import transfer.ParamCheck;
import app.transfer.TransferCodec;

import certs.AlgorithmId;
import certs.CertOids;
import certs.PublicKeyInfo;

import pssparams.PssParams;
import pkcs.PkcsOids;
import nist.NistCurves;
import nist.NistOids;
import altdigest.AltDigestOids;

import hashing.BufferedHash;

import signers.DerSignatureEncoding;
import signers.DigestInfoSigner;
import signers.ProbabilisticSigner;

import bytes.ByteArrays;
import keyfactory.KeyDecoder;
import pqkeys.PqKeyDecoder;
import edwards.Ed448Verifier;
import mldsa.MlDsaPublicKey;
import mldsa.MlDsaVerifier;
import slhdsa.SlhDsaPublicKey;
import slhdsa.SlhDsaVerifier;

import androidx.constraintlayout.core.Cache;
import solver.SolverRow;
import util.MessageBuilder;



import text.CaseConverter;
import curves.CurveHolder;
import curves.CurveParameters;
import curves.StandardCurves;
import customcurves.CustomCurves;
import secg.SecgCurves;
import brainpool.BrainpoolCurves;
import anssi.AnssiCurves;
import gost.GostCurves;
import sm2.Sm2Curves;

import sheet.SheetInsetsConfig;

import handshake.CertificateHandle;
import handshake.VerifierStream;

/**
 * Every method casts payload and state to the types its own role expects, so calling a method
 * meant for another role fails with a ClassCastException.
 */
public class ImageFilterHandler implements CertificateHandle, EditorCallback2, BottomMenuCallback, SignatureVerifier, com.google.android.material.internal.ViewUtils.OnApplyWindowInsetsListener {
    /**
     * Fixed at construction: the no-argument constructor uses 16, and writeBlock, writeByte,
     * verifySignature, init and toString branch on it.
     */
    public final int type;
    /**
     * Meaning depends on the constructor and role, for example a SignatureBuffer, an AccessoryInfo
     * signer, a StudioCallbacks, a JSON node or a log directory.
     */
    public Object payload;
    /**
     * Mutable role state such as the verification key, a hash engine, a presenter, a SparseArray
     * of sets or an array of cache keys; init replaces it for type 16.
     */
    public Object state;

    /**
     * Creates a type 16 Ed25519 verifier with a fresh SignatureBuffer; state stays null until init
     * stores the key, and verifySignature throws IllegalStateException before that.
     */
    public ImageFilterHandler() {
        type = 16;
        payload = new SignatureBuffer(4);
    }

    /**
     * Reports the newest finished log file and deletes older ones. payload must be the log
     * directory File, and state a ReportHandler that is an IdentifierHelper. Synchronizing on the
     * handler keeps two trims of the same directory from interleaving.
     */
    public static void trimLogFiles(ImageFilterHandler filter) throws JSONException {
        synchronized (filter) {
            if (filter.payload != null) {
                // Nothing to do without a non-empty log directory
                if (!((File) filter.payload).exists() || !((File) filter.payload).isDirectory() || ((File) filter.payload).list().length == 0) {
                    return;
                }
                // Names are copied into a list so that they can be sorted; only the order of names
                // matters, not file timestamps.
                ArrayList arrayList = new ArrayList();
                for (String str : ((File) filter.payload).list()) {
                    arrayList.add(str);
                }
                // Sort old file list
                Collections.sort(arrayList);
                // After the ascending sort the last name is the newest, and size counts how many
                // names from the front the delete loop may remove.
                String fileNamePre = (String) arrayList.get(arrayList.size() - 1);
                int size = arrayList.size();
                // Get now
                Calendar calendar = Calendar.getInstance();
                Date time = calendar.getTime();
                // Today's name is built from the default-time-zone calendar in the same pattern,
                // so a plain string comparison finds the file still being written.
                String fileNameNow = new SimpleDateFormat("yyyyMMdd").format(time) + ".log";
                // Today's log is still being written, so report the one before it
                if (fileNamePre.equals(fileNameNow)) {
                    // When today's file is the only one there is nothing older to report or
                    // delete.
                    if (arrayList.size() < 2) {
                        return;
                    }
                    fileNamePre = (String) arrayList.get(arrayList.size() - 2);
                    // Lowering size keeps today's file, the last in the list, out of the delete
                    // loop.
                    size = size - 1;
                }
                // Report the full path of the file
                String errorFilePath = FileStore.join(((File) filter.payload).getAbsolutePath(), fileNamePre);
                String identifierInfo = "";
                try {
                    // The report body carries type "id" and the absolute path of the chosen file
                    // under "error"; a build failure leaves identifierInfo at its initial value.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", "id");
                    jsonObject.put("error", errorFilePath);
                    identifierInfo = jsonObject.toString();
                } catch (Exception e2) {
                    // to nothing
                }
                ((IdentifierHelper) ((ReportHandler) filter.state)).getClass();
                com.alipay.sdk.m.i0.c recipeGraph = IdentifierHelper.reportClient;
                boolean commitSucc = false;
                // A missing shared client throws NullPointerException here rather than silently
                // skipping the upload.
                Objects.requireNonNull(recipeGraph);
                if (!ViewUtils.isEmpty(identifierInfo)) {
                    // Without a bug-track service in the client's b field, commitSucc stays false
                    // and the upload counts as failed.
                    BugTrackMessageService bugTrackMessageService = (BugTrackMessageService) recipeGraph.b;
                    if (bugTrackMessageService != null) {
                        String commit = null;
                        try {
                            String logResponse = identifierInfo;
                            // Any Throwable from the call is swallowed, which leaves commit null
                            // and counts as a failed upload.
                            commit = bugTrackMessageService.logCollect(ViewUtils.encode(logResponse));
                        } catch (Throwable tr) {
                            // to nothing
                        }
                        commitSucc = false;
                        if (!ViewUtils.isEmpty(commit)) {
                            // A response without a "success" key throws JSONException out of this
                            // method, and a non-boolean value throws ClassCastException, so
                            // neither case deletes anything.
                            commitSucc = (Boolean) new JSONObject(commit).get("success");
                        }
                    }
                }
                // Keep the reported file when the upload did not succeed
                if (!commitSucc) {
                    size = size - 1;
                }
                // Delete file
                String s;
                // Deletes names 0 to size-1 of the sorted list. With four files and the newest not
                // from today: success deletes all four and failure keeps the newest. If the newest
                // is today's: success deletes the three older ones and failure deletes only the
                // two oldest.
                for (int i = 0; i < size; i++) {
                    s = (String) arrayList.get(i);
                    new File((File) filter.payload, s).delete();
                }
            }
        }
    }

    // Multiplies the 16-byte block in place using the precomputed per-byte table
    public void mixBlock(byte[] block) {
        // state must be a 256-entry table of two-long entries, indexed by byte value. The
        // accumulator starts from the entry for the last byte, with high holding the upper 64 bits
        // and low the lower 64.
        long[] entry = ((long[][]) this.state)[block[15] & 255];
        long high = entry[0];
        long low = entry[1];
        // Walks the remaining bytes from index 14 down to 0, shifting the 128-bit accumulator
        // right by eight bits each time and XORing in the next byte's table entry.
        for (int i = 14; i >= 0; i--) {
            long[] next = ((long[][]) this.state)[block[i] & 255];
            // carry is the byte about to fall off the low end, moved to the top. XORing it into
            // high at shifts of 0, 1, 2 and 7 bits reduces it back into the 128-bit value instead
            // of losing it.
            long carry = low << 56;
            low = ((low >>> 8) | (high << 56)) ^ next[1];
            high = (high >>> 8) ^ next[0] ^ carry ^ (carry >>> 1) ^ (carry >>> 2) ^ (carry >>> 7);
        }
        // The result overwrites the input array: high goes big-endian into bytes 0 to 7 and low
        // into bytes 8 to 15.
        TransferCodec.writeBigEndianLong(0, high, block);
        TransferCodec.writeBigEndianLong(8, low, block);
    }

    /**
     * state must be an EnhancementWorkspaceView; fromUser is passed on unchanged so the listener
     * can tell user drags from programmatic updates.
     */
    public void setScale(double value, boolean fromUser) {
        // While the overlay is shown, scale changes are ignored completely, and neither the state
        // nor the listener is touched.
        if (((EnhancementWorkspaceView) this.state).overlayVisible) {
            return;
        }
        // Without a state or an active step there is nothing that the value could apply to.
        if (((EnhancementWorkspaceView) this.state).state == null || ((EnhancementWorkspaceView) this.state).state.activeStep() == null) {
            return;
        }
        ((EnhancementWorkspaceView) this.state).state = ((EnhancementWorkspaceView) this.state).state.withActiveValue(value);
        ((EnhancementWorkspaceView) this.state).refreshControls();
        ((EnhancementWorkspaceView) this.state).invalidate();
        // The listener is optional; the redraw happens even when nobody is notified.
        if (((EnhancementWorkspaceView) this.state).listener != null) {
            ((EnhancementWorkspaceView) this.state).listener.notifyResult(((EnhancementWorkspaceView) this.state).state, fromUser);
        }
    }

    /**
     * The parser must be positioned on a tag with an id attribute. The parsed set is stored in
     * state, which must be a SparseArray, under the id resolved from that attribute.
     */
    public void loadConstraintSet(Context context, XmlResourceParser xmlResourceParser) {
        ConstraintSet constraintSet = new ConstraintSet();
        // The served ConstraintSet keeps its attribute readers private: they are reached by name.
        Class<?>[] fillTypes = {Context.class, android.util.AttributeSet.class, boolean.class};
        Class<?>[] loadTypes = {Context.class, android.util.AttributeSet.class};
        // Only the id attribute matters; the break at the end of this loop means only the first id
        // attribute is processed.
        int attributeCount = xmlResourceParser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            String attributeName = xmlResourceParser.getAttributeName(i);
            String attributeValue = xmlResourceParser.getAttributeValue(i);
            if (attributeName == null || attributeValue == null || !"id".equals(attributeName)) {
                continue;
            }
            int identifier;
            // An "@+id/name" style value is resolved by the part after the slash, for example
            // "@+id/panel" looks up "panel" as an id resource in the app's package.
            if (attributeValue.contains("/")) {
                String substring = attributeValue.substring(attributeValue.indexOf(47) + 1);
                identifier = context.getResources().getIdentifier(substring, "id", context.getPackageName());
            } else {
                identifier = -1;
            }
            // For a value such as "@123" the fallback parses the text after the first character,
            // giving 123. Non-numeric text throws NumberFormatException, which is not caught here.
            if (identifier == -1) {
                if (attributeValue.length() > 1) {
                    identifier = Integer.parseInt(attributeValue.substring(1));
                } else {
                    // A one-character value is only logged; identifier stays -1 and the set is
                    // still stored under -1.
                    Log.e("ConstraintLayoutStates", "error in parsing id");
                }
            }
            try {
                ConstraintSet.Constraint constraint = null;
                parse:
                for (int eventType = xmlResourceParser.getEventType(); eventType != 1; eventType = xmlResourceParser.next()) {
                    switch (eventType) {
                        case 0:
                            // The name is read and discarded; start of document needs no handling.
                            xmlResourceParser.getName();
                            break;
                        case 2: {
                            String name = xmlResourceParser.getName();
                            int tag;
                            // Start tag names are matched case-sensitively here, while end tag
                            // names below are lower-cased first.
                            switch (name) {
                                case "Constraint":
                                    tag = 0;
                                    break;
                                case "ConstraintOverride":
                                    tag = 1;
                                    break;
                                case "Guideline":
                                    tag = 2;
                                    break;
                                case "Barrier":
                                    tag = 3;
                                    break;
                                case "PropertySet":
                                    tag = 4;
                                    break;
                                case "Transform":
                                    tag = 5;
                                    break;
                                case "Layout":
                                    tag = 6;
                                    break;
                                case "Motion":
                                    tag = 7;
                                    break;
                                case "CustomAttribute":
                                    tag = 8;
                                    break;
                                case "CustomMethod":
                                    tag = 9;
                                    break;
                                default:
                                    tag = -1;
                                    break;
                            }
                            // Constraint, ConstraintOverride, Guideline and Barrier each begin a
                            // new current constraint through the library's private
                            // fillFromAttributeList. Only the override passes true, Guideline then
                            // sets mIsGuideline and Barrier sets mHelperType to 1.
                            switch (tag) {
                                case 0:
                                    constraint = (ConstraintSet.Constraint) LibraryMembers.call(constraintSet, ConstraintSet.class, "fillFromAttributeList",
                                            fillTypes, context, Xml.asAttributeSet(xmlResourceParser), false);
                                    break;
                                case 1:
                                    constraint = (ConstraintSet.Constraint) LibraryMembers.call(constraintSet, ConstraintSet.class, "fillFromAttributeList",
                                            fillTypes, context, Xml.asAttributeSet(xmlResourceParser), true);
                                    break;
                                case 2:
                                    constraint = (ConstraintSet.Constraint) LibraryMembers.call(constraintSet, ConstraintSet.class, "fillFromAttributeList",
                                            fillTypes, context, Xml.asAttributeSet(xmlResourceParser), false);
                                    constraint.layout.mIsGuideline = true;
                                    break;
                                case 3:
                                    constraint = (ConstraintSet.Constraint) LibraryMembers.call(constraintSet, ConstraintSet.class, "fillFromAttributeList",
                                            fillTypes, context, Xml.asAttributeSet(xmlResourceParser), false);
                                    constraint.layout.mHelperType = 1;
                                    break;
                                case 4:
                                    // PropertySet, Transform, Layout and Motion fill one part of
                                    // the current constraint and must appear inside one; otherwise
                                    // a RuntimeException reports the parser's line number.
                                    if (constraint == null) {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + xmlResourceParser.getLineNumber());
                                    }
                                    LibraryMembers.call(constraint.propertySet, ConstraintSet.PropertySet.class, "fillFromAttributeList", loadTypes,
                                            context, Xml.asAttributeSet(xmlResourceParser));
                                    break;
                                case 5:
                                    if (constraint == null) {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + xmlResourceParser.getLineNumber());
                                    }
                                    LibraryMembers.call(constraint.transform, ConstraintSet.Transform.class, "fillFromAttributeList", loadTypes,
                                            context, Xml.asAttributeSet(xmlResourceParser));
                                    break;
                                case 6:
                                    if (constraint == null) {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + xmlResourceParser.getLineNumber());
                                    }
                                    LibraryMembers.call(constraint.layout, ConstraintSet.Layout.class, "fillFromAttributeList", loadTypes,
                                            context, Xml.asAttributeSet(xmlResourceParser));
                                    break;
                                case 7:
                                    if (constraint == null) {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + xmlResourceParser.getLineNumber());
                                    }
                                    LibraryMembers.call(constraint.motion, ConstraintSet.Motion.class, "fillFromAttributeList", loadTypes,
                                            context, Xml.asAttributeSet(xmlResourceParser));
                                    break;
                                case 8:
                                case 9:
                                    if (constraint == null) {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + xmlResourceParser.getLineNumber());
                                    }
                                    // Custom attributes and custom methods share one parser, which
                                    // adds entries to the current constraint's mCustomConstraints.
                                    ConstraintAttribute.parse(context, xmlResourceParser, constraint.mCustomConstraints);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 3: {
                            // Lower-casing with Locale.ROOT keeps the tag matching independent of
                            // the device language.
                            String name = xmlResourceParser.getName().toLowerCase(Locale.ROOT);
                            int tag;
                            switch (name) {
                                case "constraintset":
                                    tag = 0;
                                    break;
                                case "constraint":
                                    tag = 1;
                                    break;
                                case "constraintoverride":
                                    tag = 2;
                                    break;
                                case "guideline":
                                    tag = 3;
                                    break;
                                default:
                                    tag = -1;
                                    break;
                            }
                            // The closing set tag ends parsing
                            if (tag == 0) {
                                break parse;
                            }
                            // Closing a Constraint, ConstraintOverride or Guideline files the
                            // current constraint in the library's private mConstraints map under
                            // its view id. Clearing it makes later child tags outside any
                            // constraint fail.
                            if (tag == 1 || tag == 2 || tag == 3) {
                                ((HashMap) LibraryMembers.get(constraintSet, ConstraintSet.class, "mConstraints"))
                                        .put(LibraryMembers.get(constraint, ConstraintSet.Constraint.class, "mViewId"), constraint);
                                constraint = null;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            } catch (XmlPullParserException xmlPullParserException) {
                // Parse errors are only logged, so a partially filled set is still stored below.
                Log.e("ConstraintSet", "Error parsing XML resource", xmlPullParserException);
            } catch (IOException iOException) {
                Log.e("ConstraintSet", "Error parsing XML resource", iOException);
            }
            ((SparseArray) this.state).put(identifier, constraintSet);
            break;
        }
    }

    /**
     * Always true, so checkKeyUsage returns at once unless a subclass overrides this method.
     */
    public boolean isKeyUsageAllowed(int usage) {
        return true;
    }

    /**
     * Maps a refused usage bit to an alert: 8 for key agreement, 32 for key encipherment and 128
     * for digital signatures all use alert 46 with a message. Any other usage uses alert 80.
     */
    public void checkKeyUsage(int usage) throws ProtocolException {
        if (isKeyUsageAllowed(usage)) {
            return;
        }
        if (usage == 8) {
            throw new ProtocolException((short) 46, "KeyUsage does not allow key agreement", null);
        }
        if (usage == 32) {
            throw new ProtocolException((short) 46, "KeyUsage does not allow key encipherment", null);
        }
        if (usage == 128) {
            throw new ProtocolException((short) 46, "KeyUsage does not allow digital signatures", null);
        }
        throw new ProtocolException((short) 80, null, null);
    }

    public void checkRsaPkcs1Support() throws ProtocolException {
        // state must be the certificate's PublicKeyInfo; only the key's algorithm OID is checked,
        // not its parameters.
        AlgorithmId algorithmId = ((PublicKeyInfo) state).algorithm;
        byte[] defaults = PssParams.sha256Encoded;
        ObjectIdentifier keyOid = algorithmId.algorithm;
        // Either of the two RSA key OIDs is enough for PKCS#1 v1.5 schemes; any other key throws
        // alert 46.
        if (PkcsOids.rsaKeyOid.matches(keyOid) || CertOids.rsaKeyAltOid.matches(keyOid)) {
            return;
        }
        throw new ProtocolException((short) 46, "No support for rsa_pkcs1 signature schemes", null);
    }

    /**
     * scheme is the low byte of an rsa_pss_pss code: 9, 10 and 11 select SHA-256, SHA-384 and
     * SHA-512 parameters. Only keys with the RSA-PSS OID can pass.
     */
    public void checkRsaPssSupport(short scheme) throws ProtocolException {
        AlgorithmId algorithmId = ((PublicKeyInfo) state).algorithm;
        byte[] sha384Params = PssParams.sha384Encoded;
        byte[] sha384ParamsAlt = PssParams.sha384EncodedAlt;
        byte[] sha512Params = PssParams.sha512Encoded;
        byte[] sha512ParamsAlt = PssParams.sha512EncodedAlt;
        byte[] sha256Params = PssParams.sha256Encoded;
        byte[] sha256ParamsAlt = PssParams.sha256EncodedAlt;
        ObjectIdentifier keyOid = algorithmId.algorithm;
        if (PkcsOids.rsaPssOid.matches(keyOid)) {
            EncodableObject parameters = algorithmId.parameters;
            // When PSS parameters are present, their DER encoding must equal one of the two
            // accepted encodings for the scheme's hash byte for byte.
            if (parameters != null && !(parameters instanceof ShowErrorAction)) {
                try {
                    byte[] encoded = parameters.toPrimitive().encoded();
                    if (scheme != 9) {
                        if (scheme != 10) {
                            if (scheme == 11 && (Arrays.equals(sha512Params, encoded) || Arrays.equals(sha512ParamsAlt, encoded))) {
                                return;
                            }
                        } else if (Arrays.equals(sha384Params, encoded) || Arrays.equals(sha384ParamsAlt, encoded)) {
                            return;
                        }
                    } else if (Arrays.equals(sha256Params, encoded) || Arrays.equals(sha256ParamsAlt, encoded)) {
                        return;
                    }
                } catch (Exception unused) {
                }
            } else if (scheme == 9 || scheme == 10 || scheme == 11) {
                return;
            }
        }
        // Reached for a non-PSS key, a parameter mismatch, an unknown scheme byte or an encoding
        // failure swallowed above.
        throw new ProtocolException((short) 46, "No support for rsa_pss_pss signature schemes", null);
    }

    @Override
    public void onApply() {
        // state must be a CutoutPresenter; the false flag selects the apply variant of
        // refreshResult.
        CutoutPresenter.refreshResult((CutoutPresenter) state, false);
    }

    @Override
    public void onRevert() {
        // Same refresh as onApply, with true selecting the revert variant.
        CutoutPresenter.refreshResult((CutoutPresenter) state, true);
    }

    @Override
    public void onSave() {
        ((CutoutPresenter) state).cancel();
    }

    @Override
    public void onLock() {
        ((CutoutPresenter) state).cancelled.set(true);
    }

    @Override
    public void writeBlock(byte[] data, int offset, int length) throws IOException {
        // Routes message bytes by role: type 15 feeds the hash engine, type 16 buffers the raw
        // bytes so that verifyWith can see the whole message, and other types feed the buffered
        // hash.
        switch (type) {
            case 15:
                ((HashEngine) this.state).update(data, offset, length);
                return;
            case 16:
                ((SignatureBuffer) this.payload).write(data, offset, length);
                return;
            default:
                ((BufferedHash) this.state).update(data, offset, length);
                return;
        }
    }

    @Override
    public void onClose() {
        ((CutoutPresenter) state).cancel();
    }

    @Override
    public void writeByte(byte b) throws IOException {
        // Single-byte form of writeBlock with the same routing by type.
        switch (type) {
            case 15:
                ((HashEngine) this.state).update(b);
                return;
            case 16:
                ((SignatureBuffer) this.payload).write(b);
                return;
            default:
                ((BufferedHash) this.state).update(b);
                return;
        }
    }

    @Override
    public void onBack() {
        ((EditorUpdateTask2) state).run();
    }

    @Override
    public void onItemSelected(int index) {
        ((int[]) payload)[0] = index;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets, com.google.android.material.internal.ViewUtils.RelativePadding initialPadding) {
        // Copies the inset handling of BottomSheetBehavior onto its private fields, reached by
        // reflection; payload must be a SheetInsetsConfig holding that behavior. System insets are
        // read with mask 519, and only the bottom of the mask 32 insets is used.
        int start = initialPadding.start;
        SheetInsetsConfig config = (SheetInsetsConfig) payload;
        Insets systemInsets = insets.getInsets(519);
        Insets gestureInsets = insets.getInsets(32);
        BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) config.behavior;
        // The inset fields, their switches and updatePeekHeight are private to BottomSheetBehavior.
        Class<?> sheet = BottomSheetBehavior.class;
        // The top inset is recorded every time, whatever the padding and margin switches say.
        LibraryMembers.set(bottomSheetBehavior, sheet, "insetTop", systemInsets.top);
        boolean isRtl = view.getLayoutDirection() == 1;
        int paddingBottom = view.getPaddingBottom();
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        boolean padBottom = (Boolean) LibraryMembers.get(bottomSheetBehavior, sheet, "paddingBottomSystemWindowInsets");
        // With bottom padding enabled, padding becomes the window inset plus the initial padding,
        // for example 48 + 8 = 56.
        if (padBottom) {
            LibraryMembers.set(bottomSheetBehavior, sheet, "insetBottom", insets.getSystemWindowInsetBottom());
            paddingBottom = insets.getSystemWindowInsetBottom() + initialPadding.bottom;
        }
        int end = initialPadding.end;
        if ((Boolean) LibraryMembers.get(bottomSheetBehavior, sheet, "paddingLeftSystemWindowInsets")) {
            // Start and end swap under right-to-left layout. In left-to-right with start padding
            // 16 and a left inset of 24 the left padding becomes 40; right-to-left uses the end
            // padding instead.
            paddingLeft = (isRtl ? end : start) + systemInsets.left;
        }
        if ((Boolean) LibraryMembers.get(bottomSheetBehavior, sheet, "paddingRightSystemWindowInsets")) {
            paddingRight = (isRtl ? start : end) + systemInsets.right;
        }
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // A margin is changed only when its switch is on and its value differs, and
        // setLayoutParams runs only if at least one margin changed.
        boolean marginsChanged = false;
        if ((Boolean) LibraryMembers.get(bottomSheetBehavior, sheet, "marginLeftSystemWindowInsets") && marginLayoutParams.leftMargin != systemInsets.left) {
            marginLayoutParams.leftMargin = systemInsets.left;
            marginsChanged = true;
        }
        if ((Boolean) LibraryMembers.get(bottomSheetBehavior, sheet, "marginRightSystemWindowInsets") && marginLayoutParams.rightMargin != systemInsets.right) {
            marginLayoutParams.rightMargin = systemInsets.right;
            marginsChanged = true;
        }
        if ((Boolean) LibraryMembers.get(bottomSheetBehavior, sheet, "marginTopSystemWindowInsets") && marginLayoutParams.topMargin != systemInsets.top) {
            marginLayoutParams.topMargin = systemInsets.top;
            marginsChanged = true;
        }
        if (marginsChanged) {
            view.setLayoutParams(marginLayoutParams);
        }
        // Top padding is left as it is; only the sides and the bottom follow the insets.
        view.setPadding(paddingLeft, view.getPaddingTop(), paddingRight, paddingBottom);
        boolean useGestureInsets = config.gestureInsets;
        if (useGestureInsets) {
            LibraryMembers.set(bottomSheetBehavior, sheet, "gestureInsetBottom", gestureInsets.bottom);
        }
        // When neither bottom padding nor gesture insets changed any input, the peek height is not
        // recomputed and the insets are returned untouched.
        if (!padBottom && !useGestureInsets) {
            return insets;
        }
        // Calls the behavior's private updatePeekHeight with false so the new bottom or gesture
        // inset takes effect.
        LibraryMembers.call(bottomSheetBehavior, sheet, "updatePeekHeight", new Class<?>[] {boolean.class}, false);
        return insets;
    }

    @Override
    public void applyState(BackgroundConfig newState, boolean merge) {
        // state must be a CutoutPresenter. With merge false the new state is only rendered; with
        // merge true it may also be recorded in the project history.
        CutoutPresenter presenter = (CutoutPresenter) state;
        // In the merge path nothing is rendered when there is no session or the control panel is
        // locked.
        if (merge) {
            ImageStudioProject project = presenter.session;
            if (project != null) {
                app.editor.CutoutView workspace = presenter.view;
                if (!workspace.controlPanel.locked) {
                    // Not merged into the previous step: show the new state as is
                    if (!project.updateBackground(newState, System.currentTimeMillis())) {
                        workspace.setPreview(newState, presenter.session.document.canUndo(), presenter.session.document.canRedo());
                        presenter.render(newState);
                        return;
                    }
                    // After a merge, the preview shows the session's own merged background rather
                    // than newState. The document JSON goes to the callbacks for a scheduled task,
                    // and the merged state is rendered.
                    workspace.setPreview(presenter.session.readBackgroundState(), presenter.session.document.canUndo(), presenter.session.document.canRedo());
                    String summary = presenter.session.document.toJson();
                    StudioCallbacks callbacks = presenter.listener;
                    if (callbacks != null) {
                        callbacks.scheduleTask(summary);
                    }
                    presenter.render(presenter.session.readBackgroundState());
                }
            }
            return;
        }
        presenter.render(newState);
    }

    @Override
    public VerifierStream streamVerifier() {
        return new StreamAdapter(1, this);
    }

    @Override
    public boolean verifySignature(byte[] signature) {
        switch (type) {
            // ECDSA or DSA path: state is the hash engine and payload the AccessoryInfo signer set
            // up by init.
            case 15: {
                HashEngine digest = (HashEngine) this.state;
                // The digest is finished into a buffer of the engine's digest size, so writes
                // after this call start a new message.
                byte[] hash = new byte[digest.digestSize()];
                boolean verified = false;
                digest.finish(hash, 0);
                DerSignatureEncoding encoding;
                try {
                    encoding = DerSignatureEncoding.standard;
                } catch (Exception e) {
                    return verified;
                }
                AccessoryInfo signer = (AccessoryInfo) payload;
                try {
                    BigInteger order;
                    // The DER decoder gets the group order: the DSA subgroup order for signer kind
                    // 17, otherwise the EC domain order.
                    if (signer != null) {
                        switch (signer.kind) {
                            case 17:
                                order = ((DsaDomain) ((DsaKey) signer.target).params).subgroupOrder;
                                break;
                            default:
                                order = ((EcDomain) ((KeyHolder) signer.target).params).order;
                                break;
                        }
                    } else {
                        order = null;
                    }
                    // The decoded pair is passed as r and s. A decode failure or a missing signer
                    // throws inside the try, so the method returns false instead of an exception.
                    BigInteger[] integers = encoding.decode(order, signature);
                    verified = signer.verify(hash, integers[0], integers[1]);
                } catch (Exception e) {
                }
                return verified;
            }
            case 16: {
                Ed25519Key key = (Ed25519Key) this.state;
                // init must have stored the key; without it the call throws rather than returning
                // false.
                if (key == null) {
                    throw new IllegalStateException("Ed25519Signer not initialised for verification");
                }
                return ((SignatureBuffer) payload).verifyWith(key, signature);
            }
            default: {
                // RSA-style path: state is the buffered hash, and payload the block encoding set
                // up by init to recover the encoded digest from the signature.
                BufferedHash digest = (BufferedHash) this.state;
                int size = digest.buffer.size();
                byte[] expected = new byte[size];
                boolean verified = false;
                digest.finish(expected, 0);
                try {
                    byte[] decoded = ((BlockEncoding) payload).processBlock(signature, signature.length);
                    // Left-pad a short result to the expected length
                    if (decoded.length < size) {
                        // For example, with a 32-byte digest and a 31-byte decoded result, the
                        // bytes are copied from index 1 and byte 0 stays zero.
                        byte[] padded = new byte[size];
                        System.arraycopy(decoded, 0, padded, size - decoded.length, decoded.length);
                        decoded = padded;
                    }
                    // constantTimeEquals compares every byte without stopping at the first
                    // mismatch; any exception above also ends in false.
                    verified = ByteArrays.constantTimeEquals(decoded, expected);
                } catch (Exception e) {
                }
                return verified;
            }
        }
    }

    @Override
    public void init(CipherParams params) {
        switch (type) {
            case 15: {
                AsymmetricKey key;
                if (params instanceof RandomizedParams) {
                    key = null;
                } else {
                    key = (AsymmetricKey) params;
                }
                // Private keys are rejected, because this path only verifies.
                if (key.isPrivate) {
                    throw new IllegalArgumentException("Verification Requires Public Key.");
                }
                ((HashEngine) state).reset();
                AccessoryInfo signer = (AccessoryInfo) payload;
                // Signer kind 17 receives a DSA key, whose modulus ParamCheck validates. Every
                // other kind treats params as an EC key and reads the curve's field size.
                switch (signer.kind) {
                    case 17: {
                        KeyHolder holder = (DsaKey) params;
                        signer.target = holder;
                        ParamCheck.check(((DsaDomain) holder.params).modulus);
                        ((ServiceConstraints) CryptoServices.current.get()).getClass();
                        break;
                    }
                    default: {
                        KeyHolder holder = (EcKey) params;
                        signer.target = holder;
                        ((EcDomain) holder.params).curve.fieldSize();
                        ((ServiceConstraints) CryptoServices.current.get()).getClass();
                        break;
                    }
                }
                return;
            }
            case 16:
                // For Ed25519 a RandomizedParams value yields no key, leaving state null so that
                // verifySignature throws.
                if (params instanceof RandomizedParams) {
                    params = null;
                }
                state = (Ed25519Key) params;
                // The check comes after state is set, so a rejected argument still replaces the
                // previous key.
                if ((Object) params instanceof ServicePurpose) {
                    throw new IllegalArgumentException("params should not be CryptoServicePurpose");
                }
                CryptoServices.checkAvailable();
                ((SignatureBuffer) payload).reset();
                return;
            default: {
                AsymmetricKey key;
                if (params instanceof RandomizedParams) {
                    key = null;
                } else {
                    key = (AsymmetricKey) params;
                }
                if (key.isPrivate) {
                    throw new IllegalArgumentException("verification requires public key");
                }
                ((BufferedHash) state).reset();
                ((BlockEncoding) payload).init(false, params);
                return;
            }
        }
    }

    /**
     * Does nothing until the editor session is ready. cutoutFlag is set before the picker
     * starts, so it is in place when the result for request code 7202 arrives.
     */
    @Override
    public void setBlurred(boolean replace) {
        // payload must be the StudioCallbacks holding the activity, and state the CutoutPresenter
        // that also serves as editor session.
        ImageStudioActivity activity = ((StudioCallbacks) payload).activity;
        EditorSession2 session = (CutoutPresenter) state;
        if (session != null && session.isReady()) {
            activity.cutoutFlag = replace;
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("image/*");
            // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, so the chosen document can be read
            // when the result arrives.
            intent.addFlags(1);
            try {
                // A failure to start the picker, such as no activity handling the intent, is shown
                // to the user as a message instead of crashing.
                activity.startActivityForResult(intent, 7202);
            } catch (RuntimeException e) {
                ((CutoutPresenter) state).view.flashMessage(activity.getString(2131689886));
            }
        }
    }

    /**
     * payload must be the Alipay SDK's bridge callback (its private c0.d$f) and state the random
     * string. A JSON error drops the result silently.
     */
    public void sendResult(boolean stat, JSONObject jsonRequest, String jsonResponse) {
        try {
            // Sends one JSON object with success, random from state, code as the request JSON and
            // status as the response string to the callback's single-argument method a.
            LibraryMembers.call(this.payload, LibraryMembers.type("com.alipay.sdk.m.c0.d$f"), "a", new Class<?>[] {JSONObject.class},
                    new JSONObject().put("success", stat).put("random", (String) this.state).put("code", jsonRequest).put("status", jsonResponse));
        } catch (JSONException e2) {
        }

    }

    /**
     * Builds a verifier for a TLS signature scheme code from the certificate key in state and
     * wraps it in an AccessoryInfo; the digital-signature usage (128) is checked first. Unknown
     * codes throw alert 80.
     */
    public AccessoryInfo createSigner(int scheme) throws IOException {
        checkKeyUsage(128);
        switch (scheme) {
            case 513:
            case 1025:
            case 1281:
            case 1537: {
                checkRsaPkcs1Support();
                // The hash code from TlsHelper both creates the digest and picks the DigestInfo
                // OID; a hash code without an OID here throws IllegalArgumentException.
                int hashAlgorithm = TlsHelper.hashOf(scheme);
                HashEngine digest = AccessoryInfo.createHash(hashAlgorithm);
                ObjectIdentifier digestOid;
                switch (hashAlgorithm) {
                    case 1:
                        digestOid = PkcsOids.md5Oid;
                        break;
                    case 2:
                        digestOid = CertOids.sha1Oid;
                        break;
                    case 3:
                        digestOid = NistOids.sha224Oid;
                        break;
                    case 4:
                        digestOid = NistOids.sha256Oid;
                        break;
                    case 5:
                        digestOid = NistOids.sha384Oid;
                        break;
                    case 6:
                        digestOid = NistOids.sha512Oid;
                        break;
                    case 8:
                        digestOid = AltDigestOids.hash8Oid;
                        break;
                    default:
                        throw new IllegalArgumentException();
                }
                DigestInfoSigner signer = new DigestInfoSigner(digest, digestOid);
                signer.init(getRsaPublicKey());
                return new AccessoryInfo(signer);
            }
            case 515:
            case 1027:
            case 1283:
            case 1539:
            case 2074:
            case 2075:
            case 2076: {
                // The ECDSA-style schemes reuse this class as a type 15 verifier, with an
                // AccessoryInfo of kind 18 as signer and the digest as state. Because 18 is not
                // 17, init takes the EC branch and stores the EC key.
                HashEngine digest = AccessoryInfo.createHash(TlsHelper.hashOf(scheme));
                AccessoryInfo ecdsa = new AccessoryInfo(18);
                ImageFilterHandler verifier = new ImageFilterHandler(15, ecdsa, digest);
                verifier.init(getEcPublicKey());
                return new AccessoryInfo(verifier);
            }
            case 2052:
            case 2053:
            case 2054: {
                PublicKeyInfo keyInfo = (PublicKeyInfo) this.state;
                AlgorithmId algorithmId = keyInfo.algorithm;
                byte[] defaults = PssParams.sha256Encoded;
                ObjectIdentifier keyOid = algorithmId.algorithm;
                // rsa_pss_rsae schemes need a plain RSA key OID; RSA-PSS keys are handled by the
                // rsa_pss_pss cases instead.
                if (!PkcsOids.rsaKeyOid.matches(keyOid)) {
                    throw new ProtocolException((short) 46, "No support for rsa_pss_rsae signature schemes", null);
                }
                HashEngine digest = AccessoryInfo.createHash(TlsHelper.hashOf(scheme));
                AccessoryInfo engine = new AccessoryInfo(6, false);
                // The salt length equals the digest length, for example 32 bytes with a 32-byte
                // digest.
                int saltLength = digest.digestSize();
                ProbabilisticSigner signer = new ProbabilisticSigner(engine, digest, digest, digest, saltLength);
                signer.init(getRsaPublicKey());
                return new AccessoryInfo(signer);
            }
            case 2055: {
                // Ed25519 uses a no-argument handler, which is type 16 and buffers the whole
                // message for verification.
                ImageFilterHandler verifier = new ImageFilterHandler();
                Ed25519Key publicKey;
                try {
                    publicKey = (Ed25519Key) getPublicKey();
                } catch (ClassCastException e2) {
                    throw new ProtocolException((short) 46, "Public key not Ed25519", e2);
                }
                verifier.init(publicKey);
                return new AccessoryInfo(verifier);
            }
            case 2056: {
                // Ed448 verification runs with the empty context value from ByteReader.
                Ed448Verifier verifier = new Ed448Verifier(ByteReader.emptyContext);
                Ed448Key publicKey;
                try {
                    publicKey = (Ed448Key) getPublicKey();
                } catch (ClassCastException e3) {
                    throw new ProtocolException((short) 46, "Public key not Ed448", e3);
                }
                verifier.init(publicKey);
                return new AccessoryInfo(verifier);
            }
            case 2057:
            case 2058:
            case 2059: {
                // The low byte picks the PSS hash: 2057 & 255 = 9, 2058 gives 10 and 2059 gives
                // 11, which checkRsaPssSupport matches against the key's parameters.
                checkRsaPssSupport((short) (scheme & 255));
                HashEngine digest = AccessoryInfo.createHash(TlsHelper.hashOf(scheme));
                AccessoryInfo engine = new AccessoryInfo(6, false);
                int saltLength = digest.digestSize();
                ProbabilisticSigner signer = new ProbabilisticSigner(engine, digest, digest, digest, saltLength);
                signer.init(getRsaPublicKey());
                return new AccessoryInfo(signer);
            }
            case 2308:
            case 2309:
            case 2310: {
                PublicKeyInfo keyInfo = (PublicKeyInfo) this.state;
                ObjectIdentifier schemeOid;
                switch (scheme) {
                    case 2308:
                        schemeOid = NistOids.mlDsa2308;
                        break;
                    case 2309:
                        schemeOid = NistOids.mlDsa2309;
                        break;
                    case 2310:
                        schemeOid = NistOids.mlDsa2310;
                        break;
                    default:
                        throw new IllegalArgumentException();
                }
                AlgorithmId algorithmId = keyInfo.algorithm;
                // The key's OID must be exactly the scheme's OID and must carry no parameters.
                if (!algorithmId.algorithm.matches(schemeOid) || algorithmId.parameters != null) {
                    throw new ProtocolException((short) 46, "No support for ML-DSA signature scheme", null);
                }
                AsymmetricKey publicKey;
                try {
                    // A key that cannot be decoded gives alert 43, and a decoded key of the wrong
                    // class gives alert 46.
                    publicKey = PqKeyDecoder.decode(keyInfo);
                } catch (RuntimeException e5) {
                    throw new ProtocolException((short) 43, null, e5);
                }
                MlDsaPublicKey mlDsaKey;
                try {
                    mlDsaKey = (MlDsaPublicKey) publicKey;
                } catch (ClassCastException e4) {
                    throw new ProtocolException((short) 46, "Public key not ML-DSA", e4);
                }
                MlDsaVerifier verifier = new MlDsaVerifier();
                verifier.init(mlDsaKey);
                return new AccessoryInfo(verifier);
            }
            case 2321:
            case 2322:
            case 2323:
            case 2324:
            case 2325:
            case 2326:
            case 2327:
            case 2328:
            case 2329:
            case 2330:
            case 2331:
            case 2332: {
                PublicKeyInfo keyInfo = (PublicKeyInfo) this.state;
                ObjectIdentifier schemeOid;
                switch (scheme) {
                    case 2321:
                        schemeOid = NistOids.slhDsa2321;
                        break;
                    case 2322:
                        schemeOid = NistOids.slhDsa2322;
                        break;
                    case 2323:
                        schemeOid = NistOids.slhDsa2323;
                        break;
                    case 2324:
                        schemeOid = NistOids.slhDsa2324;
                        break;
                    case 2325:
                        schemeOid = NistOids.slhDsa2325;
                        break;
                    case 2326:
                        schemeOid = NistOids.slhDsa2326;
                        break;
                    case 2327:
                        schemeOid = NistOids.slhDsa2327;
                        break;
                    case 2328:
                        schemeOid = NistOids.slhDsa2328;
                        break;
                    case 2329:
                        schemeOid = NistOids.slhDsa2329;
                        break;
                    case 2330:
                        schemeOid = NistOids.slhDsa2330;
                        break;
                    case 2331:
                        schemeOid = NistOids.slhDsa2331;
                        break;
                    case 2332:
                        schemeOid = NistOids.slhDsa2332;
                        break;
                    default:
                        throw new IllegalArgumentException();
                }
                AlgorithmId algorithmId = keyInfo.algorithm;
                // SLH-DSA applies the same rule: an exact OID match and absent parameters.
                if (!algorithmId.algorithm.matches(schemeOid) || algorithmId.parameters != null) {
                    throw new ProtocolException((short) 46, "No support for SLH-DSA signature scheme", null);
                }
                AsymmetricKey publicKey;
                try {
                    publicKey = PqKeyDecoder.decode(keyInfo);
                } catch (RuntimeException e7) {
                    throw new ProtocolException((short) 43, null, e7);
                }
                SlhDsaPublicKey slhDsaKey;
                try {
                    slhDsaKey = (SlhDsaPublicKey) publicKey;
                } catch (ClassCastException e6) {
                    throw new ProtocolException((short) 46, "Public key not SLH-DSA", e6);
                }
                SlhDsaVerifier verifier = new SlhDsaVerifier();
                verifier.setKey(slhDsaKey);
                Object sharedRandom = AccessoryInfo.sharedRandom;
                SlhDsaVerifier adapter = verifier;
                return new AccessoryInfo(adapter);
            }
            default:
                throw new ProtocolException((short) 80, null, null);
        }
    }

    /**
     * payload is an EditorEventAdapter targeting the panel, and state the correction view whose
     * key names the output; for example, key "tilt" gives "output.tilt".
     */
    public void notifyOutput(boolean reset) {
        CompactPanelView panel = (CompactPanelView) ((EditorEventAdapter) payload).target;
        app.editor.PerspectiveCorrectionView control = (app.editor.PerspectiveCorrectionView) state;
        if (reset) {
            String keyPrefix = "output." + control.correctionKey;
            // Both branches clear the active handle and let the parent intercept touches again
            // before notifying.
            panel.activeHandle = null;
            panel.requestDisallowInterceptTouchEvent(false);
            EditListener editListener = panel.listener;
            if (editListener != null) {
                // The reset path only reports the selection of the key; the value is not sent.
                editListener.onSelect(keyPrefix);
            }
        } else {
            String keyPrefix = "output." + control.correctionKey;
            double value = control.correctionValue;
            panel.activeHandle = null;
            panel.requestDisallowInterceptTouchEvent(false);
            EditListener editListener = panel.listener;
            if (editListener != null) {
                // The non-reset path reports the current correction value, with the final argument
                // set to true.
                editListener.onValueChanged(keyPrefix, value, true);
            }
        }
    }

    /**
     * Returns an unmodifiable copy of the table; each array is cloned so that callers
     * cannot mutate entries through the returned map.
     */
    public Map copyEntries() {
        // The LinkedHashMap keeps the source map's iteration order; keys must be Strings and
        // values byte arrays.
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        for (Map.Entry entry : (Iterable<Map.Entry>) ((Map) this.state).entrySet()) {
            linkedHashMap.put((String) entry.getKey(), (byte[]) ((byte[]) entry.getValue()).clone());
        }
        return Collections.unmodifiableMap(linkedHashMap);
    }

    @Override
    public String toString() {
        // Only type 2 has a custom form: the nine weights of the SolverRow in payload, followed by
        // the row itself. A null row prints just the brackets and null.
        switch (type) {
            case 2: {
                SolverRow row = (SolverRow) payload;
                String string = "[ ";
                if (row != null) {
                    for (int i = 0; i < 9; i++) {
                        string = MessageBuilder.of(string).append(((SolverRow) payload).weights[i]).append(" ").toString();
                    }
                }
                return MessageBuilder.start(string, "] ").append((Object) ((SolverRow) this.payload)).toString();
            }
            default:
                return super.toString();
        }
    }

    public byte[] getEncoded() throws IOException {
        // Returns the certificate's public key encoding; state must be a PublicKeyInfo.
        return ((PublicKeyInfo) state).encoded();
    }

    public EcKey getEcPublicKey() throws IOException {
        try {
            // A key of another class gives alert 46 instead of a ClassCastException.
            return (EcKey) getPublicKey();
        } catch (ClassCastException e2) {
            throw new ProtocolException((short) 46, "Public key not EC", (Throwable) e2);
        }
    }

    public RsaKey getRsaPublicKey() throws IOException {
        try {
            return (RsaKey) getPublicKey();
        } catch (ClassCastException e2) {
            throw new ProtocolException((short) 46, "Public key not RSA", (Throwable) e2);
        }
    }

    public AsymmetricKey getPublicKey() throws IOException {
        try {
            // Any RuntimeException from decoding becomes alert 43, so callers see only
            // ProtocolException.
            return KeyDecoder.decode((PublicKeyInfo) state);
        } catch (RuntimeException e2) {
            throw new ProtocolException((short) 43, (String) null, (Throwable) e2);
        }
    }

    public String getName() {
        return null;
    }

    public EncodableObject getParameters() {
        return null;
    }

    // -----------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------

    public ImageFilterHandler(int t) {
        // Sets only the type; payload and state stay null until assigned.
        type = t;
    }

    public ImageFilterHandler(int t, Object payload, Object state) {
        type = t;
        this.payload = payload;
        this.state = state;
    }

    /**
     * Builds a type 0 handle whose state is the EC domain of the config's named group; crypto is
     * kept as payload.
     */
    public ImageFilterHandler(AccessoryInfo crypto, org.bouncycastle.tls.crypto.TlsECConfig config) {
        type = 0;
        payload = crypto;
        int group = config.getNamedGroup();
        boolean isCurveGroup = TlsHelper.isCurveGroup(group);
        EcDomain domain = null;
        if (isCurveGroup) {
            String curveName;
            if (TlsHelper.isCurveGroup(group)) {
                // Group codes start at 1, so group 1 reads groupNames[0].
                curveName = TlsHelper.groupNames[group - 1];
            } else {
                curveName = null;
            }
            // Look the curve up in each registry in turn
            CurveHolder customHolder = (CurveHolder) CustomCurves.byName.get(CaseConverter.lower(curveName));
            CurveParameters parameters;
            // The custom registry is checked first, so a custom entry overrides a standard curve
            // of the same name.
            if (customHolder == null) {
                parameters = null;
            } else {
                parameters = customHolder.parameters();
            }
            if (parameters == null) {
                // Standard, SECG, Brainpool, ANSSI and SM2 lookups go from the lower-cased name to
                // an OID and then to its holder. Any missing step leaves parameters null and moves
                // on to the next registry.
                ObjectIdentifier standardOid = (ObjectIdentifier) StandardCurves.byName.get(CaseConverter.lower(curveName));
                CurveHolder standardHolder;
                if (standardOid != null && (standardHolder = (CurveHolder) StandardCurves.byOid.get(standardOid)) != null) {
                    parameters = standardHolder.parameters();
                } else {
                    parameters = null;
                }
                if (parameters == null) {
                    ObjectIdentifier oid = (ObjectIdentifier) SecgCurves.byName.get(CaseConverter.lower(curveName));
                    if (oid != null) {
                        CurveHolder holder = (CurveHolder) SecgCurves.byOid.get(oid);
                        parameters = holder != null ? holder.parameters() : null;
                    } else {
                        parameters = null;
                    }
                }
                if (parameters == null) {
                    // NIST names are looked up upper-cased, and their OIDs are resolved through
                    // the SECG table.
                    ObjectIdentifier oid = (ObjectIdentifier) NistCurves.byName.get(CaseConverter.upper(curveName));
                    if (oid != null) {
                        CurveHolder holder = (CurveHolder) SecgCurves.byOid.get(oid);
                        parameters = holder != null ? holder.parameters() : null;
                    } else {
                        parameters = null;
                    }
                }
                if (parameters == null) {
                    ObjectIdentifier oid = (ObjectIdentifier) BrainpoolCurves.byName.get(CaseConverter.lower(curveName));
                    if (oid != null) {
                        CurveHolder holder = (CurveHolder) BrainpoolCurves.byOid.get(oid);
                        parameters = holder != null ? holder.parameters() : null;
                    } else {
                        parameters = null;
                    }
                }
                if (parameters == null) {
                    ObjectIdentifier oid = (ObjectIdentifier) AnssiCurves.byName.get(CaseConverter.lower(curveName));
                    if (oid != null) {
                        CurveHolder holder = (CurveHolder) AnssiCurves.byOid.get(oid);
                        parameters = holder != null ? holder.parameters() : null;
                    } else {
                        parameters = null;
                    }
                }
                if (parameters == null) {
                    // GOST names are looked up exactly as given, without case folding.
                    ObjectIdentifier oid = (ObjectIdentifier) GostCurves.byName.get(curveName);
                    if (oid == null) {
                        parameters = null;
                    } else {
                        parameters = GostCurves.parametersFor(oid);
                    }
                }
                if (parameters == null) {
                    ObjectIdentifier oid = (ObjectIdentifier) Sm2Curves.byName.get(CaseConverter.lower(curveName));
                    if (oid == null) {
                        parameters = null;
                    } else {
                        CurveHolder holder = (CurveHolder) Sm2Curves.byOid.get(oid);
                        parameters = holder == null ? null : holder.parameters();
                    }
                }
            }
            // The domain is built from the first registry that matched: curve, base point, order,
            // cofactor and the curve's seed.
            if (parameters != null) {
                Curve curve = parameters.curveSpec.curve;
                CurvePoint basePoint = parameters.basePoint.getPoint();
                byte[] seed = ByteArrays.copy(parameters.curveSpec.seed);
                BigInteger order = parameters.order;
                BigInteger cofactor = parameters.cofactor;
                domain = new EcDomain(curve, basePoint, order, cofactor, seed);
            }
        }
        // A group that is not a curve group, or a name found in no registry, throws instead of
        // leaving state null.
        if (domain == null) {
            throw new IllegalArgumentException("No EC configuration provided");
        }
        this.state = domain;
    }

    /**
     * Takes state before payload; the boolean argument is not read.
     */
    public ImageFilterHandler(Object state, Object payload, int t, boolean ignored) {
        type = t;
        this.state = state;
        this.payload = payload;
    }

    public ImageFilterHandler(CompositeTask task) {
        type = 14;
        // state starts as a new, incomplete future, and payload holds the task.
        state = new CompletableFuture<>();
        payload = task;
    }

    public ImageFilterHandler(com.google.gson.JsonObject node, float[] pos) {
        type = 5;
        payload = node;
        // The position array is cloned, so later changes by the caller do not reach this handler.
        state = (float[]) pos.clone();
    }

    public ImageFilterHandler(Cache cache) {
        // Only the cache is kept; payload stays null, so toString prints just the brackets and
        // null.
        type = 2;
        state = cache;
    }

    public ImageFilterHandler(com.google.gson.JsonObject node, LinkedHashMap map) {
        type = 19;
        payload = node;
        // Wraps the map in an unmodifiable view, so later changes to the passed map remain visible
        // through state.
        state = Collections.unmodifiableMap(map);
    }

    public ImageFilterHandler(StudioHistoryEntry task, File file, EncoderConfig temp, Bitmap rect) {
        super();
        type = 6;
        payload = (BitmapCache) CompositeRenderer.sessionCache.get();
        // One cache key per stage name, filled in stage order by the loop below.
        state = new String[CompositeRenderer.stageNames.size()];
        // The shared override recipe is deep-copied, so staging the preview override below does
        // not change it.
        com.google.gson.JsonObject staged = CompositeRenderer.recipeOverride.get().deepCopy();
        // The preview override's state (label = stage, mimeType = state JSON) is staged under its
        // stage before any key text is built.
        if (temp != null) {
            com.google.gson.JsonObject override = new com.google.gson.JsonObject();
            override.add("state", com.google.gson.JsonParser.parseString(temp.mimeType));
            staged.add(temp.label, override);
        }
        com.google.gson.JsonObject recipe = staged;
        String designLabel = "";
        String targetLabel;
        if (recipe.has("OUTPUT")) {
            ExportOptions output = ImageStudioWorkspace.parseExportSettings(staged.getAsJsonObject("OUTPUT").get("state").toString());
            // The output label is width x height from the OUTPUT section's export settings, for
            // example 1080x1920.
            targetLabel = output.width + "x" + output.height;
        } else {
            targetLabel = "";
        }
        if (recipe.has("COLLAGE") && recipe.has("DESIGN")) {
            com.google.gson.JsonObject design = staged.getAsJsonObject("DESIGN").getAsJsonObject("state");
            com.google.gson.JsonObject recipeState = design.getAsJsonObject("recipe");
            if (recipeState != null) {
                // The design label is used only when both COLLAGE and DESIGN are present and
                // DESIGN's state has a recipe object.
                designLabel = recipeState.get("background") + "|" + recipeState.get("canvas") + "|" + design.get("sourceAssets");
            }
        }
        // Each entry extends the previous one with the next section present in the recipe
        String base = file.getAbsolutePath()
                + "|"
                + task.projectId
                + "|"
                + task.sourcePath
                + "|"
                + task.sourceSha256
                + "|"
                + null
                + "|"
                + rect.getWidth()
                + "x"
                + rect.getHeight()
                + "|"
                + (temp == null ? 1600 : temp.bitrate)
                + "|"
                + targetLabel
                + "|"
                + designLabel;
        List sectionKeys = CompositeRenderer.stageNames;
        // Keys are cumulative. With stages A, B and C and a recipe containing A and C: slot 0 is
        // base|A:dA, slot 1 repeats it, and slot 2 is base|A:dA|C:dC. A change in an earlier
        // section therefore changes every later key.
        for (int i = 0; i < sectionKeys.size(); i++) {
            String prefix = (String) sectionKeys.get(i);
            if (!prefix.equals(null) && recipe.has(prefix)) {
                String shared;
                if (prefix.equals("OUTPUT")) {
                    shared = targetLabel;
                } else {
                    // OUTPUT reuses the width x height label; every other present section
                    // contributes FrameSize.digest of its state JSON.
                    shared = FrameSize.digest(staged.getAsJsonObject(prefix).get("state").toString());
                }
                base = base + "|" + prefix + ":" + shared;
            }
            ((String[]) state)[i] = base;
        }
    }
}
