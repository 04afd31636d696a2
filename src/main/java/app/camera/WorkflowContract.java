package app.camera;

import android.content.res.AssetManager;


import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

public final class WorkflowContract {
    static final String ASSET_NAME = "MMCameraWorkflowDescriptorsV1.json";

    private static final String CONTRACT_NAME = "MMCameraWorkflowDescriptorsV1";
    private static final String REFERENCE_BASE = ASSET_NAME + "#descriptor/";
    public static final java.util.Set SUPPORTED_WORKFLOW_KINDS =
            java.util.Collections.unmodifiableSet(new java.util.LinkedHashSet(Arrays.asList(
                    "single_photo_capture",
                    "toggle_video_recording",
                    "ghalf_dual_shot_collage",
                    "depth_parallax_photo_video",
                    "people_collage_composition",
                    "ordered_stills_hold_video",
                    "slide_projector_sequence_video",
                    "stateful_film_video_recording")));

    public final java.util.Map descriptors;
    public final StringTriple photoMapping;
    public final StringTriple videoMapping;
    public final java.util.Map cameraMappings;

    public WorkflowContract(
            StringTriple photoMapping, StringTriple videoMapping,
            java.util.LinkedHashMap cameraMappings, java.util.LinkedHashMap descriptors) {
        this.photoMapping = photoMapping;
        this.videoMapping = videoMapping;
        this.cameraMappings = Collections.unmodifiableMap(cameraMappings);
        this.descriptors = Collections.unmodifiableMap(descriptors);
    }

    public static WorkflowContract load(LocalizedActivity context) {
        final AssetManager assets = context.getAssets();
        try (InputStream input = assets.open(ASSET_NAME);
             InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            I1.q_2 root = w0.a_2.p(reader);
            if (!(root instanceof I1.t_2)) throw contractError("root must be an object");
            return parse(root.asRecord());
        } catch (final IOException exception) {
            throw new IllegalStateException("Missing required workflow contract asset", exception);
        }
    }

    public static WorkflowContract parse(I1.t_2 root) {
        requireConstant(root, "contractName", CONTRACT_NAME);
        requireVersion(root, "contractVersion");
        requireVersion(root, "requiredReaderVersion");
        requireConstant(root, "descriptorReferenceBase", REFERENCE_BASE);

        I1.t_2 defaults = asObject(root.get("defaultMappings"), "defaultMappings");
        I1.t_2 defaultPhoto = asObject(defaults.get("photo"), "photo");
        StringTriple photoMapping = new StringTriple(null, "photo", requireWorkflowKind(defaultPhoto), requireString(defaultPhoto, "descriptorId"));
        I1.t_2 defaultVideo = asObject(defaults.get("video"), "video");
        StringTriple videoMapping = new StringTriple(null, "video", requireWorkflowKind(defaultVideo), requireString(defaultVideo, "descriptorId"));

        java.util.LinkedHashMap cameraMappings = new java.util.LinkedHashMap();
        for (Object entry : requireArray(root, "cameraMappings").elements) {
            I1.t_2 object = asObject((I1.q_2) entry, "camera mapping");
            String cameraId = requireString(object, "cameraIdentifier");
            StringTriple mapping = new StringTriple(cameraId, requireMediaKind(object, "cameraKind"),
                    requireWorkflowKind(object), requireString(object, "descriptorId"));
            if (cameraMappings.put(cameraId, mapping) != null) {
                throw contractError("duplicate camera mapping " + cameraId);
            }
        }

        java.util.LinkedHashMap descriptors = new java.util.LinkedHashMap();
        for (Object entry : requireArray(root, "descriptors").elements) {
            I1.t_2 object = asObject((I1.q_2) entry, "descriptor");
            String id = requireString(object, "id");
            String workflowKind = requireWorkflowKind(object);
            String mediaKind = requireMediaKind(object, "mediaKind");
            requireVersion(object, "requiredImplementationVersion");
            String initialState = requireString(object, "initialState");
            java.util.LinkedHashSet terminalStates = toStringSet(requireArray(object, "terminalStates"), "terminal state");

            java.util.LinkedHashMap states = new java.util.LinkedHashMap();
            for (Object stateEntry : requireArray(object, "states").elements) {
                I1.t_2 state = asObject((I1.q_2) stateEntry, "state");
                String stateId = requireString(state, "id");
                requireString(state, "surface");
                java.util.LinkedHashSet accepted = toStringSet(requireArray(state, "acceptsEvents"), "accepted event");
                if (states.put(stateId, new NamedSet(stateId, accepted)) != null) {
                    throw contractError("duplicate state " + stateId);
                }
            }
            if (!states.containsKey(initialState)) throw contractError("unknown initial state " + initialState);
            if (!states.keySet().containsAll(terminalStates)) throw contractError("unknown terminal state");

            java.util.ArrayList transitions = new java.util.ArrayList();
            java.util.Set transitionIds = new java.util.LinkedHashSet();
            java.util.Set sourceEvents = new java.util.LinkedHashSet();
            for (Object transitionEntry : requireArray(object, "transitions").elements) {
                I1.t_2 transition = asObject((I1.q_2) transitionEntry, "transition");
                String transitionId = requireString(transition, "id");
                String from = requireString(transition, "from");
                String event = requireString(transition, "event");
                String to = requireString(transition, "to");
                ResultBundle parsed = new ResultBundle(transitionId, from, event, to,
                        toStringList(requireArray(transition, "guards"), "guard"),
                        toStringList(requireArray(transition, "actions"), "action"));
                if (!transitionIds.add(transitionId)) throw contractError("duplicate transition " + transitionId);
                if (!states.containsKey(from) || !states.containsKey(to)) {
                    throw contractError("transition references unknown state " + transitionId);
                }
                if (!((NamedSet) states.get(from)).values.contains(event)) {
                    throw contractError("transition event is not accepted by source state " + transitionId);
                }
                // At most one transition per source state and event.
                if (!sourceEvents.add(from + "\u0000" + event)) {
                    throw contractError("ambiguous transition from " + from + "/" + event);
                }
                transitions.add(parsed);
            }

            // Each state must accept exactly the events of its outgoing transitions.
            java.util.LinkedHashMap expectedAccepted = new java.util.LinkedHashMap();
            for (String stateId : (java.util.Set<String>) states.keySet()) expectedAccepted.put(stateId, new java.util.LinkedHashSet());
            for (ResultBundle transition : (java.util.ArrayList<ResultBundle>) transitions) {
                ((java.util.LinkedHashSet) expectedAccepted.get(transition.title)).add(transition.subtitle);
            }
            for (NamedSet state : (java.util.Collection<NamedSet>) states.values()) {
                if (!state.values.equals(expectedAccepted.get(state.name))) {
                    throw contractError("accepted events do not match transitions for " + state.name);
                }
                if (terminalStates.contains(state.name) && !state.values.isEmpty()) {
                    throw contractError("terminal state accepts events " + state.name);
                }
            }

            I1.t_2 failurePolicy = asObject(object.get("failurePolicy"), "failurePolicy");
            if (!requireBoolean(failurePolicy, "noSilentFallback")) {
                throw contractError("workflow permits silent fallback " + id);
            }
            requireBoolean(failurePolicy, "cancelCleansStaging");
            String unsupportedCapability = requireString(failurePolicy, "unsupportedCapability");
            String failureTerminal = requireString(failurePolicy, "terminalState");
            final MediaExporter policy = new MediaExporter(unsupportedCapability, failureTerminal);
            if (!Arrays.asList("disable_workflow", "explicit_error", "not_applicable").contains(unsupportedCapability)) {
                throw contractError("unknown unsupported capability policy " + id);
            }
            if (!terminalStates.contains(failureTerminal)) {
                throw contractError("failure terminal is not terminal " + id);
            }
            java.util.LinkedHashSet recipeBindings = toStringSet(requireArray(object, "recipeBindings"), "recipe binding");
            java.util.ArrayList recipeOrder = new java.util.ArrayList(recipeBindings);
            final WorkflowDefinition descriptor = new WorkflowDefinition(id, workflowKind,
                    mediaKind, initialState, terminalStates, states, transitions, recipeOrder, policy);
            if (descriptors.put(id, descriptor) != null) {
                throw contractError("duplicate descriptor " + id);
            }
        }

        validateMapping(photoMapping, descriptors);
        validateMapping(videoMapping, descriptors);
        for (StringTriple mapping : (java.util.Collection<StringTriple>) cameraMappings.values()) {
            validateMapping(mapping, descriptors);
        }
        return new WorkflowContract(photoMapping, videoMapping, cameraMappings, descriptors);
    }

    public final WorkflowDefinition findDescriptor(String reference) {
        final String id = normalizeDescriptorRef(reference);
        WorkflowDefinition descriptor = (WorkflowDefinition) descriptors.get(id);
        if (descriptor == null) throw contractError("unknown descriptor " + id);
        return descriptor;
    }

    public final StringTriple resolveMapping(String cameraId, String cameraKind) {
        final StringTriple mapping = (StringTriple) cameraMappings.get(cameraId);
        if (mapping != null) {
            if (!mapping.primary.equals(cameraKind)) {
                throw contractError("camera kind mismatch for " + cameraId);
            }
            return mapping;
        }
        if ("photo".equals(cameraKind)) return photoMapping;
        if ("video".equals(cameraKind)) return videoMapping;
        throw contractError("unknown media kind " + cameraKind);
    }

    public static String normalizeDescriptorRef(String reference) {
        if (reference.length() == 0) throw contractError("empty descriptor reference");
        if (reference.startsWith(REFERENCE_BASE)) {
            final String id = reference.substring(REFERENCE_BASE.length());
            if (id.length() == 0 || id.indexOf('#') >= 0 || id.indexOf('/') >= 0) {
                throw contractError("invalid descriptor reference");
            }
            return id;
        }
        if (reference.indexOf('#') >= 0 || reference.indexOf('/') >= 0) {
            throw contractError("unknown descriptor reference base");
        }
        return reference;
    }

    public static I1.t_2 asObject(I1.q_2 node, String field) {
        if (node == null || !(node instanceof I1.t_2)) throw contractError("missing " + field);
        return node.asRecord();
    }

    public static I1.p_2 requireArray(
            I1.t_2 object, String field) {
        final I1.q_2 value = object.get(field);
        if (value == null || !(value instanceof I1.p_2)) throw contractError("missing " + field);
        return value.asArray();
    }

    public static String requireString(I1.t_2 object, String field) {
        final I1.q_2 value = object.get(field);
        if (value == null || !(value instanceof I1.q_2) || !(value.asValue().value instanceof String)
                || value.asString().length() == 0) {
            throw contractError("missing " + field);
        }
        return value.asString();
    }

    public static boolean requireBoolean(I1.t_2 object, String field) {
        final I1.q_2 value = object.get(field);
        if (value == null || !(value instanceof I1.q_2) || !(value.asValue().value instanceof Boolean)) {
            throw contractError("missing " + field);
        }
        return value.asBoolean();
    }

    public static void requireVersion(I1.t_2 object, String field) {
        final I1.q_2 value = object.get(field);
        if (value == null || !(value instanceof I1.q_2) || !(value.asValue().value instanceof Number)) {
            throw contractError("missing " + field);
        }
        int version;
        try {
            version = value.asInt();
        } catch (final RuntimeException exception) {
            throw contractError("invalid " + field);
        }
        if (version != 1) throw contractError("unsupported " + field + " " + version);
    }

    public static void requireConstant(
            I1.t_2 object, String field, String expected) {
        String actual = requireString(object, field);
        if (!expected.equals(actual)) throw contractError("unsupported " + field + " " + actual);
    }

    public static String requireWorkflowKind(I1.t_2 object) {
        String value = requireString(object, "workflowKind");
        if (!SUPPORTED_WORKFLOW_KINDS.contains(value)) {
            throw contractError("unknown workflow kind " + value);
        }
        return value;
    }

    public static String requireMediaKind(I1.t_2 object, String field) {
        String value = requireString(object, field);
        if (!"photo".equals(value) && !"video".equals(value)) {
            throw contractError("unknown media kind " + value);
        }
        return value;
    }

    public static java.util.LinkedHashSet toStringSet(I1.p_2 array, String field) {
        final java.util.LinkedHashSet values = new java.util.LinkedHashSet();
        for (Object item : toStringList(array, field)) {
            String value = (String) item;
            if (!values.add(value)) throw contractError("duplicate " + field + " " + value);
        }
        return values;
    }

    public static java.util.ArrayList toStringList(I1.p_2 array, String field) {
        final java.util.ArrayList values = new java.util.ArrayList();
        for (Object item : array.elements) {
            I1.q_2 value = (I1.q_2) item;
            if (!(value instanceof I1.q_2) || !(value.asValue().value instanceof String)
                    || value.asString().length() == 0) {
                throw contractError("invalid " + field);
            }
            values.add(value.asString());
        }
        return values;
    }

    public static void validateMapping(StringTriple mapping, java.util.LinkedHashMap descriptors) {
        WorkflowDefinition descriptor = (WorkflowDefinition) descriptors.get(mapping.tertiary);
        if (descriptor == null) throw contractError("mapping references unknown descriptor");
        if (!descriptor.name.equals(mapping.secondary)
                || !descriptor.category.equals(mapping.primary)) {
            throw contractError("mapping does not match descriptor " + mapping.tertiary);
        }
    }

    public static IllegalArgumentException contractError(String detail) {
        return new IllegalArgumentException(ConstantLookups.concatStrings("Invalid workflow contract: ", detail));
    }
}
