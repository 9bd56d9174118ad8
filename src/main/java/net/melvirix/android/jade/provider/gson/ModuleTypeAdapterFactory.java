/*
 * Gives Gson one polymorphic adapter for Module and for every type assignable to it. create
 * fetches a delegate adapter for the base Module class and for each known module class, then wraps
 * them in an anonymous adapter. Writing picks the delegate by the value's runtime class through an
 * instanceof chain. Reading first loads the whole object as a JSON tree, looks at its "type"
 * string and hands the tree to the matching delegate. A value whose class or type string matches
 * none of the listed ones goes through the base Module delegate.
 */
package net.melvirix.android.jade.provider.gson;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import net.melvirix.android.jade.models.modules.AugmentedRealityModule;
import net.melvirix.android.jade.models.modules.AutomatonModule;
import net.melvirix.android.jade.models.modules.ChoiceModule;
import net.melvirix.android.jade.models.modules.CompassModule;
import net.melvirix.android.jade.models.modules.ConversationModule;
import net.melvirix.android.jade.models.modules.DiaporamaModule;
import net.melvirix.android.jade.models.modules.DifferencesModule;
import net.melvirix.android.jade.models.modules.DifferencesPhotosphereModule;
import net.melvirix.android.jade.models.modules.DragDropModule;
import net.melvirix.android.jade.models.modules.GalleryModule;
import net.melvirix.android.jade.models.modules.ImageMCQModule;
import net.melvirix.android.jade.models.modules.ListModule;
import net.melvirix.android.jade.models.modules.MCQModule;
import net.melvirix.android.jade.models.modules.MarkdownModule;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.Object3DModule;
import net.melvirix.android.jade.models.modules.PhotoModule;
import net.melvirix.android.jade.models.modules.PhotosphereModule;
import net.melvirix.android.jade.models.modules.PictureSliderModule;
import net.melvirix.android.jade.models.modules.ProgressionModule;
import net.melvirix.android.jade.models.modules.PuzzleModule;
import net.melvirix.android.jade.models.modules.QRCodeHuntLevelModule;
import net.melvirix.android.jade.models.modules.QRCodeHuntModule;
import net.melvirix.android.jade.models.modules.QuizzModule;
import net.melvirix.android.jade.models.modules.RatingModule;
import net.melvirix.android.jade.models.modules.SatellitesModule;
import net.melvirix.android.jade.models.modules.ScoreConversationModule;
import net.melvirix.android.jade.models.modules.ScoreDiaporamaModule;
import net.melvirix.android.jade.models.modules.ScratchModule;
import net.melvirix.android.jade.models.modules.SessionModule;
import net.melvirix.android.jade.models.modules.ShakeContestModule;
import net.melvirix.android.jade.models.modules.SilenceModule;
import net.melvirix.android.jade.models.modules.SlasherModule;
import net.melvirix.android.jade.models.modules.SonometerModule;
import net.melvirix.android.jade.models.modules.VideoModule;
import net.melvirix.android.jade.models.modules.VideosphereModule;

/**
 * Once registered, Gson asks this factory for each type it needs an adapter for. Returning null
 * from create tells Gson to keep looking among its other factories.
 */
public class ModuleTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unused")
    private static final String TAG = ModuleTypeAdapterFactory.class.getSimpleName();

    /**
     * The casts are unchecked because T is only known at runtime to be some Module type. The
     * returned adapter reads and writes Module, and the cast is what lets it stand in for
     * TypeAdapter<T>.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
        // The test passes for Module itself and for every class that extends it. So even a request
        // for a concrete class such as ChoiceModule gets the dispatching adapter rather than a
        // plain one.
        if (Module.class.isAssignableFrom(type.getRawType())) {
            // getDelegateAdapter with this as the skip argument returns the adapter Gson would
            // pick if this factory were not registered. Calling getAdapter instead would come back
            // to this factory for a Module type and build the dispatching adapter again, rather
            // than one that handles the fields. This base delegate serves the fallback branch in
            // both write and read.
            final TypeAdapter<Module> moduleAdapter = (TypeAdapter<Module>) gson.getDelegateAdapter(this, TypeToken.get(Module.class));
            // Every delegate is fetched once, when create runs, and is captured by the anonymous
            // adapter below, so each write or read only chooses one and calls it. Supporting
            // another module class takes three matching edits: a delegate here, an instanceof
            // branch in write, and a type-string branch in read.
            final TypeAdapter<AugmentedRealityModule> augmentedRealityModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(AugmentedRealityModule.class));
            final TypeAdapter<ChoiceModule> choiceModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(ChoiceModule.class));
            final TypeAdapter<CompassModule> compassModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(CompassModule.class));
            final TypeAdapter<ConversationModule> conversationModuleAdapter = gson.getDelegateAdapter(this, TypeToken.get(ConversationModule.class));
            final TypeAdapter<DifferencesModule> differencesModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(DifferencesModule.class));
            final TypeAdapter<DifferencesPhotosphereModule> photosphereDifferenceModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(DifferencesPhotosphereModule.class));
            final TypeAdapter<DragDropModule> dragDropModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(DragDropModule.class));
            final TypeAdapter<MarkdownModule> markdownModuleAdapter = gson.getDelegateAdapter(this, TypeToken.get(MarkdownModule.class));
            final TypeAdapter<GalleryModule> galleryModuleAdapter = gson.getDelegateAdapter(this, TypeToken.get(GalleryModule.class));
            final TypeAdapter<DiaporamaModule> diaporamaModuleAdapter = gson.getDelegateAdapter(this, TypeToken.get(DiaporamaModule.class));
            final TypeAdapter<ListModule> listModuleAdapter = gson.getDelegateAdapter(this, TypeToken.get(ListModule.class));
            final TypeAdapter<ImageMCQModule> imageMCQModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(ImageMCQModule.class));
            final TypeAdapter<MCQModule> mcqModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(MCQModule.class));
            final TypeAdapter<Object3DModule> object3DModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(Object3DModule.class));
            final TypeAdapter<PictureSliderModule> pictureSliderModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(PictureSliderModule.class));
            final TypeAdapter<PhotosphereModule> photosphereModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(PhotosphereModule.class));
            final TypeAdapter<ProgressionModule> progressionModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(ProgressionModule.class));
            final TypeAdapter<PuzzleModule> puzzleModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(PuzzleModule.class));
            final TypeAdapter<QRCodeHuntModule> qrcodeHuntModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(QRCodeHuntModule.class));
            // QRCodeHuntModule and QRCodeHuntLevelModule have separate delegates. In read, the
            // type string "level" selects this one.
            final TypeAdapter<QRCodeHuntLevelModule> qrcodeHuntLevelModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(QRCodeHuntLevelModule.class));
            final TypeAdapter<QuizzModule> quizzModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(QuizzModule.class));
            final TypeAdapter<RatingModule> ratingModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(RatingModule.class));
            final TypeAdapter<AutomatonModule> automatonModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(AutomatonModule.class));
            final TypeAdapter<SatellitesModule> satellitesModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(SatellitesModule.class));
            final TypeAdapter<ScoreConversationModule> scoreConversationModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(ScoreConversationModule.class));
            final TypeAdapter<ScoreDiaporamaModule> scoreDiaporamaModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(ScoreDiaporamaModule.class));
            final TypeAdapter<ScratchModule> scratchModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(ScratchModule.class));
            final TypeAdapter<PhotoModule> photoModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(PhotoModule.class));
            final TypeAdapter<SessionModule> sessionModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(SessionModule.class));
            final TypeAdapter<ShakeContestModule> shakeContestModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(ShakeContestModule.class));
            final TypeAdapter<SilenceModule> silenceModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(SilenceModule.class));
            final TypeAdapter<SlasherModule> slasherModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(SlasherModule.class));
            final TypeAdapter<SonometerModule> sonometerModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(SonometerModule.class));
            final TypeAdapter<VideoModule> videoModuleAdapter = gson.getDelegateAdapter(this, TypeToken.get(VideoModule.class));
            final TypeAdapter<VideosphereModule> videosphereModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(VideosphereModule.class));

            // A plain JsonElement adapter is used to read the incoming object as a tree before its
            // type is known. It also writes the fallback tree once the extra key has been added.
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

            // nullSafe() wraps the adapter so that a null Module is written as JSON null and a
            // JSON null reads back as null, without reaching write or read below. Those methods
            // therefore never receive null.
            return (TypeAdapter<T>) new TypeAdapter<Module>() {
                // Each call emits exactly one JSON value, produced by the first delegate whose
                // class the value is an instance of.
                @Override
                public void write(JsonWriter out, Module value) throws IOException {
                    // Only the first matching instanceof test runs. If a listed class extends
                    // another listed class, it must be tested before its parent, or the parent's
                    // delegate would write it instead of its own.
                    if(value instanceof AugmentedRealityModule)
                        augmentedRealityModuleTypeAdapter.write(out, (AugmentedRealityModule) value);
                    else if(value instanceof ChoiceModule)
                        choiceModuleTypeAdapter.write(out, (ChoiceModule) value);
                    else if(value instanceof CompassModule)
                        compassModuleTypeAdapter.write(out, (CompassModule) value);
                    else if(value instanceof ConversationModule)
                        conversationModuleAdapter.write(out, (ConversationModule) value);
                    else if(value instanceof DifferencesModule)
                        differencesModuleTypeAdapter.write(out, (DifferencesModule) value);
                    else if(value instanceof DifferencesPhotosphereModule)
                        photosphereDifferenceModuleTypeAdapter.write(out, (DifferencesPhotosphereModule) value);
                    else if(value instanceof DragDropModule)
                        dragDropModuleTypeAdapter.write(out, (DragDropModule) value);
                    else if(value instanceof MarkdownModule)
                        markdownModuleAdapter.write(out, (MarkdownModule) value);
                    else if(value instanceof GalleryModule)
                        galleryModuleAdapter.write(out, (GalleryModule) value);
                    else if(value instanceof DiaporamaModule)
                        diaporamaModuleAdapter.write(out, (DiaporamaModule) value);
                    else if(value instanceof ListModule)
                        listModuleAdapter.write(out, (ListModule) value);
                    else if(value instanceof ImageMCQModule)
                        imageMCQModuleTypeAdapter.write(out, (ImageMCQModule) value);
                    else if(value instanceof MCQModule)
                        mcqModuleTypeAdapter.write(out, (MCQModule) value);
                    else if(value instanceof Object3DModule)
                        object3DModuleTypeAdapter.write(out, (Object3DModule) value);
                    else if(value instanceof PictureSliderModule)
                        pictureSliderModuleTypeAdapter.write(out, (PictureSliderModule) value);
                    else if(value instanceof PhotoModule)
                        photoModuleTypeAdapter.write(out, (PhotoModule) value);
                    else if(value instanceof PhotosphereModule)
                        photosphereModuleTypeAdapter.write(out, (PhotosphereModule) value);
                    else if(value instanceof ProgressionModule)
                        progressionModuleTypeAdapter.write(out, (ProgressionModule) value);
                    else if(value instanceof PuzzleModule)
                        puzzleModuleTypeAdapter.write(out, (PuzzleModule) value);
                    else if(value instanceof QRCodeHuntModule)
                        qrcodeHuntModuleTypeAdapter.write(out, (QRCodeHuntModule) value);
                    else if(value instanceof QRCodeHuntLevelModule)
                        qrcodeHuntLevelModuleTypeAdapter.write(out, (QRCodeHuntLevelModule) value);
                    else if(value instanceof QuizzModule)
                        quizzModuleTypeAdapter.write(out, (QuizzModule) value);
                    else if(value instanceof RatingModule)
                        ratingModuleTypeAdapter.write(out, (RatingModule) value);
                    else if(value instanceof AutomatonModule)
                        automatonModuleTypeAdapter.write(out, (AutomatonModule) value);
                    else if(value instanceof SatellitesModule)
                        satellitesModuleTypeAdapter.write(out, (SatellitesModule) value);
                    else if(value instanceof ScoreConversationModule)
                        scoreConversationModuleTypeAdapter.write(out, (ScoreConversationModule) value);
                    else if(value instanceof ScoreDiaporamaModule)
                        scoreDiaporamaModuleTypeAdapter.write(out, (ScoreDiaporamaModule) value);
                    else if(value instanceof ScratchModule)
                        scratchModuleTypeAdapter.write(out, (ScratchModule) value);
                    else if(value instanceof SessionModule)
                        sessionModuleTypeAdapter.write(out, (SessionModule) value);
                    else if(value instanceof ShakeContestModule)
                        shakeContestModuleTypeAdapter.write(out, (ShakeContestModule) value);
                    else if(value instanceof SilenceModule)
                        silenceModuleTypeAdapter.write(out, (SilenceModule) value);
                    else if(value instanceof SlasherModule)
                        slasherModuleTypeAdapter.write(out, (SlasherModule) value);
                    else if(value instanceof SonometerModule)
                        sonometerModuleTypeAdapter.write(out, (SonometerModule) value);
                    else if(value instanceof VideoModule)
                        videoModuleAdapter.write(out, (VideoModule) value);
                    else if(value instanceof VideosphereModule)
                        videosphereModuleTypeAdapter.write(out, (VideosphereModule) value);
                    else {
                        // This fallback handles a Module of none of the listed classes. The base
                        // delegate turns it into a JSON tree so that a key can be added before
                        // writing, and getAsJsonObject expects that delegate to produce an object.
                        JsonObject o = moduleAdapter.toJsonTree(value).getAsJsonObject();
                        // The "virgin" key set to true is added only on this fallback path; this
                        // code never adds it to values of the listed classes.
                        o.add("virgin", new JsonPrimitive(true));
                        // Writing the modified tree through the element adapter emits it as it
                        // stands, added key included.
                        elementAdapter.write(out, o);
                    }
                }

                // Reads one JSON value from the stream and turns it into the Module subclass named
                // by its "type" string.
                @Override
                public Module read(JsonReader in) throws IOException {
                    // The whole object is loaded first because its "type" key may come after other
                    // fields, and the chosen delegate has to see the object from its start.
                    // fromJsonTree then reads this same tree a second time. A JSON value that is
                    // not an object makes getAsJsonObject throw.
                    JsonObject object = elementAdapter.read(in).getAsJsonObject();
                    // A missing "type" key leaves typeElement null, so the getAsString call below
                    // throws a NullPointerException instead of reaching the fallback. A type that
                    // is present but not listed does reach the fallback.
                    JsonElement typeElement = object.get("type");

                    // Matching is exact and case sensitive, so "Photo" or " photo" does not select
                    // the photo branch.
                    String type = typeElement.getAsString();

                    // Each branch compares against one literal, placed first in equals. Both
                    // "photo" and "selfie" lead to the PhotoModule delegate. Any other string, for
                    // example "unknown", falls to the last branch and yields a Module built by the
                    // base delegate, so an unrecognised type loads instead of failing.
                    if("augmented_reality".equals(type))
                        return augmentedRealityModuleTypeAdapter.fromJsonTree(object);
                    else if("choice".equals(type))
                        return choiceModuleTypeAdapter.fromJsonTree(object);
                    else if("compass".equals(type))
                        return compassModuleTypeAdapter.fromJsonTree(object);
                    else if("conversation".equals(type))
                        return conversationModuleAdapter.fromJsonTree(object);
                    else if("differences".equals(type))
                        return differencesModuleTypeAdapter.fromJsonTree(object);
                    else if("differences_photosphere".equals(type))
                        return photosphereDifferenceModuleTypeAdapter.fromJsonTree(object);
                    else if("dragdrop".equals(type))
                        return dragDropModuleTypeAdapter.fromJsonTree(object);
                    else if("markdown".equals(type))
                        return markdownModuleAdapter.fromJsonTree(object);
                    else if("gallery".equals(type))
                        return galleryModuleAdapter.fromJsonTree(object);
                    else if("diaporama".equals(type))
                        return diaporamaModuleAdapter.fromJsonTree(object);
                    else if("list".equals(type))
                        return listModuleAdapter.fromJsonTree(object);
                    else if("image_mcq".equals(type))
                        return imageMCQModuleTypeAdapter.fromJsonTree(object);
                    else if("mcq".equals(type))
                        return mcqModuleTypeAdapter.fromJsonTree(object);
                    else if("object3d".equals(type))
                        return object3DModuleTypeAdapter.fromJsonTree(object);
                    else if("picture_slider".equals(type))
                        return pictureSliderModuleTypeAdapter.fromJsonTree(object);
                    else if("photo".equals(type))
                        return photoModuleTypeAdapter.fromJsonTree(object);
                    else if("photosphere".equals(type))
                        return photosphereModuleTypeAdapter.fromJsonTree(object);
                    else if("progression".equals(type))
                        return progressionModuleTypeAdapter.fromJsonTree(object);
                    else if("puzzle".equals(type))
                        return puzzleModuleTypeAdapter.fromJsonTree(object);
                    else if("qrcode_hunt".equals(type))
                        return qrcodeHuntModuleTypeAdapter.fromJsonTree(object);
                    else if("level".equals(type))
                        return qrcodeHuntLevelModuleTypeAdapter.fromJsonTree(object);
                    else if("quizz".equals(type))
                        return quizzModuleTypeAdapter.fromJsonTree(object);
                    else if("rating".equals(type))
                        return ratingModuleTypeAdapter.fromJsonTree(object);
                    else if("automaton".equals(type))
                        return automatonModuleTypeAdapter.fromJsonTree(object);
                    else if("satellites".equals(type))
                        return satellitesModuleTypeAdapter.fromJsonTree(object);
                    else if("score_conversation".equals(type))
                        return scoreConversationModuleTypeAdapter.fromJsonTree(object);
                    else if("score_diaporama".equals(type))
                        return scoreDiaporamaModuleTypeAdapter.fromJsonTree(object);
                    else if("scratch".equals(type))
                        return scratchModuleTypeAdapter.fromJsonTree(object);
                    else if("selfie".equals(type))
                        return photoModuleTypeAdapter.fromJsonTree(object);
                    else if("session".equals(type))
                        return sessionModuleTypeAdapter.fromJsonTree(object);
                    else if("shake_contest".equals(type))
                        return shakeContestModuleTypeAdapter.fromJsonTree(object);
                    else if("silence".equals(type))
                        return silenceModuleTypeAdapter.fromJsonTree(object);
                    else if("slasher".equals(type))
                        return slasherModuleTypeAdapter.fromJsonTree(object);
                    else if("sonometer".equals(type))
                        return sonometerModuleTypeAdapter.fromJsonTree(object);
                    else if("video".equals(type))
                        return videoModuleAdapter.fromJsonTree(object);
                    else if("videosphere".equals(type))
                        return videosphereModuleTypeAdapter.fromJsonTree(object);
                    else
                        return moduleAdapter.fromJsonTree(object);
                }
            }.nullSafe();
        }

        // Null for a type that is not a Module makes Gson use another factory for it. The check at
        // the top of create is the only way this factory claims a type.
        return null;
    }
}
