package app.camera;

import android.content.Context;

import common.AuthReply;
import keyexchange.FrameSelection;

import com.mm.camera.filtercore.MMFilterCore;
import com.mm.camera.filtercore.MMFilterCoreAssetManifest;
import com.mm.camera.filtercore.MMFilterCoreAssets;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class PhotoRecipeCache {
    public AssetBundle recipeSource;
    public boolean admitting;
    public final HashMap leasedRecipes = new HashMap<>();
    public final RecipeCache memoryBudget;

    public PhotoRecipeCache(long maxBytes) {
        if (maxBytes <= 0L) {
            throw new IllegalArgumentException("Invalid photo recipe cache bounds");
        }
        this.memoryBudget = new RecipeCache(maxBytes);
    }

    public final ScopedRelease acquire(Context context,
                                       String recipeName,
                                       int recipeSize,
                                       float halationStrength) throws IOException {
        // Cache key: recipe name, size and the exact bit pattern of the halation strength.
        String key = recipeName + '\u0000' + recipeSize + '\u0000'
                + Integer.toHexString(Float.floatToIntBits(halationStrength));
        BufferConfig reservation;
        synchronized (this) {
            while (true) {
                while (admitting) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Interrupted while GPU recipe assets were being admitted", e);
                    }
                }
                PhotoRecipe leased = (PhotoRecipe) leasedRecipes.get(key);
                if (leased != null) {
                    boolean retained = false;
                    synchronized (memoryBudget) {
                        TimedCount slot = (TimedCount) memoryBudget.entries.get(key);
                        if (slot != null) {
                            slot.count++;
                            retained = true;
                        }
                    }
                    if (retained) {
                        return new ScopedRelease(this, leased, true);
                    }
                    throw new IllegalStateException("Photo recipe cache state diverged");
                }
                reservation = memoryBudget.reserve();
                if (reservation != null) {
                    evict(reservation.segments);
                    break;
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while waiting for photo recipe memory", e);
                }
            }
        }
        PhotoRecipePlan plan = null;
        PhotoRecipe recipe = null;
        try {
            plan = preparePlan(halationStrength, context, recipeName);
            long totalBytes = plan.estimateTotalBytes(context);
            synchronized (this) {
                while (true) {
                    List evicted;
                    synchronized (memoryBudget) {
                        memoryBudget.checkReservation(reservation);
                        if (totalBytes < 0L) {
                            throw new IllegalArgumentException("Prepared photo recipe bytes must not be negative");
                        }
                        ArrayList evictable = memoryBudget.findEvictable(totalBytes);
                        if (evictable == null) {
                            evicted = null;
                        } else {
                            memoryBudget.evictKeys(evictable);
                            reservation.maxBytes = totalBytes;
                            evicted = Collections.unmodifiableList(new ArrayList<>(evictable));
                        }
                    }
                    if (evicted != null) {
                        evict(evicted);
                        break;
                    }
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Interrupted while reserving photo recipe memory", e);
                    }
                }
            }
            recipe = assembleRecipe(context, plan);
            synchronized (this) {
                AuthReply entry = memoryBudget.admit(reservation, key, recipe.timestamp);
                recipe.label = key;
                if (recipe.ready = entry.cacheable) {
                    leasedRecipes.put(key, recipe);
                }
                notifyAll();
            }
            return new ScopedRelease(this, recipe, false);
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            if (recipe != null) {
                recipe.close();
            }
            if (plan != null) {
                plan.close();
            }
            synchronized (this) {
                synchronized (memoryBudget) {
                    memoryBudget.checkReservation(reservation);
                    reservation.enabled = false;
                    memoryBudget.reservation = null;
                }
                notifyAll();
            }
            throw e;
        }
    }

    public static PhotoRecipe assembleRecipe(Context context, PhotoRecipePlan plan) throws IOException {
        MMFilterCore.RecipeHandle recipe = plan.recipe;
        List entries = plan.entries;
        if (recipe == null) {
            throw new IllegalStateException("Prepared photo recipe plan was already consumed");
        }
        plan.recipe = null;
        boolean fileOwned = true;
        try {
            ArrayList assets = new ArrayList<>(entries.size());
            long retainedBytes = 0;
            Iterator<MMFilterCoreAssetManifest.Entry> it = entries.iterator();
            while (it.hasNext()) {
                MMFilterCoreAssetManifest.Entry entry = it.next();
                // Dynamic images and assets chosen per frame or film stock are loaded later, not retained here.
                boolean fileBacked = entry.kind == MMFilterCoreAssetManifest.Kind.DYNAMIC_IMAGE
                        || (plan.dynamicFilters != null && ((List) plan.dynamicFilters.payload).contains(entry.name))
                        || (plan.lutSet != null && plan.lutSet.assets.contains(entry.name));
                if (fileBacked) {
                    assets.add(new ManifestAssetPair(entry, null));
                    continue;
                }
                MMFilterCore.Asset asset = MMFilterCoreAssets.loadManifestAsset(
                        ProtectedResources.getStore(context),
                        entry,
                        null,
                        "CCDCamera/Resources");
                long assetBytes = assetByteCount(asset);
                try {
                    retainedBytes = Math.addExact(retainedBytes, assetBytes);
                } catch (ArithmeticException e) {
                    throw new IOException("FilterCore recipe asset byte count overflow", e);
                }
                assets.add(new ManifestAssetPair(entry, asset));
            }
            PhotoRecipe result = new PhotoRecipe(recipe,
                    Collections.unmodifiableList(assets),
                    retainedBytes,
                    plan.dynamicFilters,
                    plan.lutSet);
            fileOwned = false;
            return result;
        } finally {
            if (fileOwned) {
                recipe.close();
            }
        }
    }

    public static long assetByteCount(MMFilterCore.Asset asset) throws IOException {
        if (asset == null) {
            throw new IOException("FilterCore returned a null static asset");
        }
        try {
            if (asset.image != null) {
                return asset.image.pixels.capacity();
            }
            if (asset.rgbLattice != null) {
                return Math.multiplyExact((long) asset.rgbLattice.capacity(), 4L);
            }
        } catch (ArithmeticException e) {
            throw new IOException("FilterCore static asset byte count overflow", e);
        }
        throw new IOException("FilterCore static asset has no retained storage");
    }

    public final void evict(List keys) {
        Iterator iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            PhotoRecipe recipe = (PhotoRecipe) leasedRecipes.remove(key);
            if (recipe == null) {
                throw new IllegalStateException("Photo recipe eviction state diverged");
            }
            recipe.ready = false;
            recipe.close();
        }
    }

    public final PhotoRecipePlan preparePlan(float halationStrength, Context context, String recipeName) throws IOException {
        PhotoRecipePlan plan = null;
        if (recipeSource == null) {
            recipeSource = new AssetBundle(
                    PhotoPipeline.loadRecipeBuffer(context),
                    MMFilterCoreAssetManifest.load(
                            ProtectedResources.getStore(context),
                            "CCDCamera/Resources/Recipes/filter_core_assets.json"));
        }
        AssetBundle bundle = recipeSource;
        MMFilterCore.RecipeHandle handle = null;
        try {
            ByteBuffer customBuffer = PhotoPipeline.withHalation(bundle.buffer, recipeName, halationStrength);
            handle = MMFilterCore.createRecipeJSON(customBuffer, recipeName);
            FrameSelection dynamicFilters = FrameSelection.parseRecipe(customBuffer, recipeName);
            OldFilmAssetSelector lutSet = OldFilmAssetSelector.parse(customBuffer, recipeName);
            List<MMFilterCoreAssetManifest.Entry> entries = bundle.manifest.entriesFor(handle.requiredAssetNames());
            plan = new PhotoRecipePlan(handle, entries, dynamicFilters, lutSet, bundle);
            return plan;
        } finally {
            if (plan == null && handle != null) {
                handle.close();
            }
        }
    }

    public final synchronized void release(PhotoRecipe recipe) {
        if (recipe.ready) {
            synchronized (memoryBudget) {
                TimedCount slot = (TimedCount) memoryBudget.entries.get(recipe.label);
                if (slot == null || slot.count <= 0) {
                    throw new IllegalStateException("Prepared photo recipe cache lease is unbalanced");
                }
                slot.count--;
            }
        } else {
            long retainedBytes = recipe.timestamp;
            synchronized (memoryBudget) {
                if (retainedBytes <= 0L || memoryBudget.rejectedBytes != retainedBytes) {
                    throw new IllegalStateException("Prepared standalone photo recipe is unbalanced");
                }
                memoryBudget.rejectedBytes = 0L;
            }
            recipe.close();
        }
        notifyAll();
    }
}
