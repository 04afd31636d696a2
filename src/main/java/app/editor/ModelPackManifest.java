/*
 * Loads and validates the bundled model-pack manifest and answers whether a vision capability may
 * be used. load reads the asset under a size cap and hands the text to parse, which checks the
 * header, output contracts, packages, per-capability admissions and the overall availability
 * against one another before building the record. isAdmitted and requireAdmitted then read only
 * the stored availability, research flag, package count, admitted set and fallback reasons. A
 * second constructor fills the same fields from a text style panel.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;


import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * Audited inventory of the packaged MNN model packs, read from the bundled manifest.
 *
 * <p>A capability is admitted only when an audited package declares it and the
 * manifest admits it.</p>
 */
public final class ModelPackManifest {
    public final String availability;
    public final String blockedReason;
    public final boolean researchAssetsAccepted;
    /**
     * Typed as Object: parse stores an unmodifiable set of admitted capability names here, and
     * isAdmitted and requireAdmitted cast it back to Set.
     */
    public final Object admittedCapabilities;
    /**
     * When built by parse, maps each capability that is listed but not admitted to its fallback
     * reason.
     */
    public Object fallbackReasons;
    /**
     * When built by parse, this is the number of package entries, and isAdmitted requires it to be
     * above zero.
     */
    public final int packageCount;

    /**
     * Upper bound on manifest bytes accepted by load: 2,097,152.
     */
    private static final int MAX_MANIFEST_BYTES = 2 * 1024 * 1024;


    public ModelPackManifest(
            String availability, String blockedReason, boolean researchAssetsAccepted,
            java.util.HashSet<String> admittedCapabilities,
            java.util.HashMap<String, String> fallbackReasons,
            java.util.HashMap<String, String> nativeOutputContracts,
            int packageCount) {
        this.availability = availability;
        this.blockedReason = blockedReason;
        this.researchAssetsAccepted = researchAssetsAccepted;
        this.admittedCapabilities = java.util.Collections.unmodifiableSet(admittedCapabilities);
        this.fallbackReasons = java.util.Collections.unmodifiableMap(fallbackReasons);
        java.util.Collections.unmodifiableMap(nativeOutputContracts);
        this.packageCount = packageCount;
    }

    public static ModelPackManifest load(Context context) {
        if (context == null) throw new NullPointerException("context");
        // try-with-resources closes the asset stream on success and on every failure.
        try (java.io.InputStream input = context.getAssets().open(
                "CrossPlatform/Contracts/MMMNNModelPackManifestV1.json")) {
            java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream(16 * 1024);
            byte[] buffer = new byte[16 * 1024];
            int read;
            int total = 0;
            // read returns -1 only at end of stream; a 0-byte read is skipped and reading
            // continues.
            while ((read = input.read(buffer)) >= 0) {
                if (read == 0) continue;
                // addExact throws instead of wrapping, and the total is checked before each chunk
                // is written, so no more than 2 MiB is ever buffered.
                total = Math.addExact(total, read);
                if (total > MAX_MANIFEST_BYTES) {
                    throw new IOException("MNN model manifest exceeds the 2 MiB product limit");
                }
                output.write(buffer, 0, read);
            }
            // Text is decoded only after the whole file is read, so a multi-byte UTF-8 character
            // split across two chunks is not cut.
            return parse(new String(output.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new EditorArgumentException(
                    "mnnManifest.asset",
                    "The packaged MNN model manifest is missing or unreadable",
                    exception
            );
        }
    }
    public static ModelPackManifest parse(String json) {
        I1.t_2 root = JsonHelper.parseObject(json, "mnnManifest");
        // The header is checked before any other field is read.
        JsonHelper.requireHeader(
                root,
                "https://schemas.example/contracts/MMMNNModelPackManifestV1.schema.json",
                "MMMNNModelPackManifestV1",
                "mnnManifest",
                1
        );
        String availability = JsonHelper.requireString(
                root,
                "availability",
                "mnnManifest"
        );
        JsonHelper.requireOneOf(
                availability,
                "mnnManifest.availability",
                "blocked",
                "partiallyAvailable",
                "available"
        );
        String blockedReason = JsonHelper.optionalString(
                root,
                "blockedReason",
                "mnnManifest"
        );
        boolean researchAssetsAccepted = JsonHelper.requireBoolean(
                root,
                "researchAssetsAccepted",
                "mnnManifest"
        );
        I1.p_2 requiredCapabilities = JsonHelper.requireArray(
                root,
                "requiredCapabilities",
                "mnnManifest"
        );
        I1.t_2 admissionsObject = JsonHelper.requireObject(
                root,
                "capabilityAdmissions",
                "mnnManifest"
        );
        I1.p_2 admissionRequirements = JsonHelper.requireArray(
                root,
                "admissionRequirements",
                "mnnManifest"
        );
        I1.t_2 contractsObject = JsonHelper.requireObject(
                root,
                "nativeOutputContracts",
                "mnnManifest"
        );
        I1.p_2 packages = JsonHelper.requireArray(
                root,
                "packages",
                "mnnManifest"
        );
        JsonHelper.validateArray(
                requiredCapabilities,
                "mnnManifest.requiredCapabilities"
        );
        JsonHelper.validateArray(
                admissionRequirements,
                "mnnManifest.admissionRequirements"
        );
        // Required capabilities may only come from five names; faceDetection5Point is not among
        // them, though packages may provide it.
        java.util.HashSet<String> required = new java.util.HashSet<>();
        for (Object value : requiredCapabilities.values) {
            String capability = ((I1.q_2) value).asString();
            JsonHelper.requireOneOf(
                    capability,
                    "mnnManifest.requiredCapabilities",
                    "faceLandmarks",
                    "humanLandmarks",
                    "personMask",
                    "foregroundMask",
                    "documentQuadrilateral"
            );
            required.add(capability);
        }
        // known collects every capability that must have an admission entry: the required ones,
        // faceDetection5Point, and later each one that a package declares.
        java.util.HashSet<String> known = new java.util.HashSet<>(required);
        known.add("faceDetection5Point");
        java.util.HashMap<String, String> nativeOutputContracts = new java.util.HashMap<>();
        // Only required capabilities need a native output contract; each must use
        // orientedNormalizedTopLeft and define at least one output tensor, and its contractId is
        // kept per capability.
        for (String capability : required) {
            String path = "mnnManifest.nativeOutputContracts." + capability;
            I1.t_2 contract = JsonHelper.requireObject(
                    contractsObject,
                    capability,
                    "mnnManifest.nativeOutputContracts"
            );
            String contractId = JsonHelper.requireString(
                    contract,
                    "contractId",
                    path
            );
            String coordinateSpace = JsonHelper.requireString(
                    contract,
                    "coordinateSpace",
                    path
            );
            if (!"orientedNormalizedTopLeft".equals(coordinateSpace)) {
                throw new EditorArgumentException(
                        path + ".coordinateSpace",
                        "native ML output must use the oriented top-left coordinate space"
                );
            }
            I1.t_2 tensors = JsonHelper.requireObject(
                    contract,
                    "outputTensors",
                    path
            );
            if (tensors.members.size() == 0) {
                throw new EditorArgumentException(
                        path + ".outputTensors",
                        "native ML output must define at least one tensor"
                );
            }
            nativeOutputContracts.put(capability, contractId);
        }

        java.util.HashSet<String> admitted = new java.util.HashSet<>();
        java.util.HashMap<String, java.util.Set<String>> packageCapabilities =
                new java.util.HashMap<>();
        java.util.HashSet<String> packageIds = new java.util.HashSet<>();
        // Each package must be an object with an id not seen before and capabilities drawn from
        // six names; admitted ends up as the union of every package's capabilities.
        for (int i = 0; i < packages.values.size(); i++) {
            I1.q_2 value = packages.get(i);
            if (!(value instanceof I1.t_2)) {
                throw JsonHelper.typeError(
                        "mnnManifest.packages[" + i + "]",
                        "object"
                );
            }
            I1.t_2 packageObject = value.asObject();
            String path = "mnnManifest.packages[" + i + "]";
            String id = JsonHelper.requireString(packageObject, "id", path);
            // HashSet.add returns false for a repeated id, so two packages with the same id fail.
            if (!packageIds.add(id)) {
                throw new EditorArgumentException("mnnManifest.packages", "duplicate package id");
            }
            I1.p_2 capabilities = JsonHelper.requireArray(
                    packageObject,
                    "capabilities",
                    path
            );
            JsonHelper.validateArray(capabilities, path + ".capabilities");
            java.util.HashSet<String> thisPackage = new java.util.HashSet<>();
            for (Object capabilityValue : capabilities.values) {
                String capability = ((I1.q_2) capabilityValue).asString();
                JsonHelper.requireOneOf(
                        capability,
                        path + ".capabilities",
                        "faceDetection5Point",
                        "faceLandmarks",
                        "humanLandmarks",
                        "personMask",
                        "foregroundMask",
                        "documentQuadrilateral"
                );
                admitted.add(capability);
                known.add(capability);
                thisPackage.add(capability);
            }
            packageCapabilities.put(id, thisPackage);
        }
        java.util.HashMap<String, String> fallbackReasons = new java.util.HashMap<>();
        // Every known capability needs an admission entry, and its admitted flag must equal
        // whether some package declares it. Admitted entries need at least one package id and no
        // fallback, and each id must be a listed package that declares this capability. All other
        // entries need no ids and a non-blank fallback reason, which is kept.
        for (String capability : known) {
            String path = "mnnManifest.capabilityAdmissions." + capability;
            I1.t_2 value = JsonHelper.requireObject(
                    admissionsObject,
                    capability,
                    "mnnManifest.capabilityAdmissions"
            );
            boolean localAdmitted = JsonHelper.requireBoolean(value, "admitted", path);
            I1.p_2 packageIdValues = JsonHelper.requireArray(value, "packageIds", path);
            JsonHelper.validateArray(packageIdValues, path + ".packageIds");
            String fallbackReason = JsonHelper.optionalString(value, "fallbackReason", path);
            if (localAdmitted != admitted.contains(capability)) {
                throw new EditorArgumentException(path, "admission must match audited package capabilities");
            }
            if (localAdmitted) {
                if (packageIdValues.values.size() == 0 || fallbackReason != null) {
                    throw new EditorArgumentException(
                            path,
                            "admitted capabilities require package ids and no fallback"
                    );
                }
                for (Object identifier : packageIdValues.values) {
                    String id = ((I1.q_2) identifier).asString();
                    if (!packageIds.contains(id)) {
                        throw new EditorArgumentException(path, "admission references an unknown package");
                    }
                    // get cannot return null here, because the id was checked against packageIds
                    // just above.
                    if (!packageCapabilities.get(id).contains(capability)) {
                        throw new EditorArgumentException(path,
                                "admission references a package without this capability");
                    }
                }
            } else {
                // trim makes a reason made only of spaces count as missing.
                if (packageIdValues.values.size() != 0 || fallbackReason == null || fallbackReason.trim().isEmpty()) {
                    throw new EditorArgumentException(
                            path,
                            "blocked capabilities require an explicit fallback reason"
                    );
                }
                fallbackReasons.put(capability, fallbackReason);
            }
        }
        // A blocked manifest needs a non-blank reason and no packages or research assets, so
        // admitted is empty and every known capability must be listed as not admitted, with a
        // reason.
        if ("blocked".equals(availability)) {
            if (blockedReason == null || blockedReason.trim().isEmpty()) {
                throw new EditorArgumentException(
                        "mnnManifest.blockedReason",
                        "A blocked manifest must explain why"
                );
            }
            if (researchAssetsAccepted || !packages.values.isEmpty()) {
                throw new EditorArgumentException(
                        "mnnManifest",
                        "blocked manifests cannot admit research assets or packages"
                );
            }
        } else {
            // Any other availability needs packages, at least one admitted capability and no
            // research assets.
            if (researchAssetsAccepted || packages.values.isEmpty() || admitted.isEmpty()) {
                throw new EditorArgumentException(
                        "mnnManifest",
                        "available manifests require audited product packages"
                );
            }
            // Worked case: required faceLandmarks and personMask, with one package p1 declaring
            // personMask, gives admitted {personMask} and known adding faceDetection5Point. All
            // three then need admission entries, and the manifest must say partiallyAvailable,
            // because faceLandmarks is not admitted.
            if ("available".equals(availability) && !admitted.containsAll(required)) {
                throw new EditorArgumentException(
                        "mnnManifest.availability",
                        "full availability requires every required capability"
                );
            }
            if ("partiallyAvailable".equals(availability) && admitted.containsAll(required)) {
                throw new EditorArgumentException(
                        "mnnManifest.availability",
                        "partial availability must leave at least one capability blocked"
                );
            }
        }
        // packageCount is the number of package entries, not the number of admitted capabilities.
        return new ModelPackManifest(
                availability,
                blockedReason,
                researchAssetsAccepted,
                admitted,
                fallbackReasons,
                nativeOutputContracts,
                packages.values.size()
        );
    }

    /**
     * True only when the manifest is not blocked, accepts no research assets, has at least one
     * package and lists the capability as admitted.
     */
    public boolean isAdmitted(String capability) {
        return !"blocked".equals(availability)
                && !researchAssetsAccepted
                && packageCount > 0
                && ((Set) admittedCapabilities).contains(capability);
    }

    public void requireAdmitted(String capability) {
        if (isAdmitted(capability)) {
            return;
        }
        // The failure reason is chosen in order: blocked first, then a capability outside the
        // admitted set, then a missing audited package.
        if ("blocked".equals(availability)) {
            throw new VisionException(
                    "MODEL_PACK_MANIFEST_BLOCKED",
                    blockedReason
            );
        }
        if (!((Set) admittedCapabilities).contains(capability)) {
            Map fallbacks = (Map) fallbackReasons;
            // A listed but blocked capability reports its manifest reason; a name with no entry in
            // the fallback map gets a generated message.
            String fallback = fallbacks.containsKey(capability)
                    ? (String) fallbacks.get(capability)
                    : "The admitted model pack does not provide ".concat(capability);
            throw new VisionException(
                    "MODEL_CAPABILITY_NOT_ADMITTED",
                    fallback
            );
        }
        // Reached only when the capability is admitted but research assets are accepted or the
        // package count is not above zero.
        throw new VisionException(
                "NO_AUDITED_MODEL_PACKAGE",
                "No audited model package is available"
        );
    }

    /**
     * Second form of this record: the same fields hold a panel, two labels, a flag,
     * a bitmap and the panel's current scroll offset.
     */
    public ModelPackManifest(TextStylePanel owner, String availability, String blockedReason,
            boolean researchAssetsAccepted, Bitmap bitmap) {
        this.admittedCapabilities = owner;
        this.availability = availability;
        this.blockedReason = blockedReason;
        this.researchAssetsAccepted = researchAssetsAccepted;
        this.fallbackReasons = bitmap;
        // In this form packageCount holds the scroll position read once at construction, not a
        // count.
        this.packageCount = owner.scrollView.getScrollY();
    }

}
