/*
 * Turns app-level calls into Volley requests for stations, ringtones, artists, tracks, tastes,
 * accounts and next-song playback, and hands each one to MXRApplication.addVolleyRequest. Callers
 * get no return values: each success is reported as a typed event posted on the shared BusProvider
 * bus, and most failures go to an MXRErrorListener tagged with a short name such as "station" or
 * "tones-suggest". initializeHeaders must run before getInstance, which otherwise throws; it fills
 * the static header map that getDefaultHeaders returns. A single instance, created on first use,
 * keeps handles to the latest artist, track and tone suggestion requests so that each new query
 * cancels the one before it.
 */
package com.cyrilor.android.api;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.myxer.core.utils.L;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyrilor.android.MXRApplication;
import com.cyrilor.android.api.dto.ArtistList;
import com.cyrilor.android.api.dto.BaseDTO;
import com.cyrilor.android.api.dto.LoginResult;
import com.cyrilor.android.api.dto.NextStationTrackResult;
import com.cyrilor.android.api.dto.RecommendedStationList;
import com.cyrilor.android.api.dto.RecommendedToneList;
import com.cyrilor.android.api.dto.StationList;
import com.cyrilor.android.api.dto.TastesResult;
import com.cyrilor.android.api.dto.TonesResults;
import com.cyrilor.android.api.dto.TrackList;
import com.cyrilor.android.api.dto.TracksByArtistId;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.api.models.MXRProfile;
import com.cyrilor.android.api.models.MXRRingtone;
import com.cyrilor.android.api.models.MXRStation;
import com.cyrilor.android.api.models.MXRStationSlot;
import com.cyrilor.android.api.models.MXRToneSearchSuggestion;
import com.cyrilor.android.api.requests.AppConfigRequest;
import com.cyrilor.android.api.requests.ArtistSuggestForStationRequest;
import com.cyrilor.android.api.requests.ArtistsRequest;
import com.cyrilor.android.api.requests.ArtistsSuggestRequest;
import com.cyrilor.android.api.requests.ClearItemTastesRequest;
import com.cyrilor.android.api.requests.ClearStationTasteRequest;
import com.cyrilor.android.api.requests.EmailCreateAccountRequest;
import com.cyrilor.android.api.requests.EmailLoginRequest;
import com.cyrilor.android.api.requests.FacebookLoginRequest;
import com.cyrilor.android.api.requests.GetItemTastesRequest;
import com.cyrilor.android.api.requests.GooglePlusLoginRequest;
import com.cyrilor.android.api.requests.LogoutRequest;
import com.cyrilor.android.api.requests.MXRStreamableSongRequest;
import com.cyrilor.android.api.requests.RecommendedStationListRequest;
import com.cyrilor.android.api.requests.RecommendedToneListRequest;
import com.cyrilor.android.api.requests.RelatedStationsRequest;
import com.cyrilor.android.api.requests.ResetPasswordRequest;
import com.cyrilor.android.api.requests.SetItemTastesRequest;
import com.cyrilor.android.api.requests.SetStationTasteRequest;
import com.cyrilor.android.api.requests.StationSearchByArtistIdRequest;
import com.cyrilor.android.api.requests.StationSearchByStringRequest;
import com.cyrilor.android.api.requests.StationsRequest;
import com.cyrilor.android.api.requests.StationsSearchByTagRequest;
import com.cyrilor.android.api.requests.ToneReadRequest;
import com.cyrilor.android.api.requests.ToneSearchByAuthorCacheRequest;
import com.cyrilor.android.api.requests.ToneSearchByAuthorRequest;
import com.cyrilor.android.api.requests.ToneSearchByStringRequest;
import com.cyrilor.android.api.requests.ToneSearchSuggestionRequest;
import com.cyrilor.android.api.requests.TonesSearchByTag;
import com.cyrilor.android.api.requests.TracksByArtistIdRequest;
import com.cyrilor.android.api.requests.TracksRequest;
import com.cyrilor.android.api.requests.TwitterLoginRequest;
import com.cyrilor.android.auth.MXRLoginSessionManager;
import com.cyrilor.android.auth.SerializableTwitterLoginParams;
import com.cyrilor.android.auth.providers.MXRProviderType;
import com.cyrilor.android.events.APIErrorEvent;
import com.cyrilor.android.events.AppConfigReadyEvent;
import com.cyrilor.android.events.ArtistTracksLoadedEvent;
import com.cyrilor.android.events.ArtistsLoadedEvent;
import com.cyrilor.android.events.ArtistsSuggestionsReadyEvent;
import com.cyrilor.android.events.EmailAccountCreatedEvent;
import com.cyrilor.android.events.ItemTastesReadyEvent;
import com.cyrilor.android.events.LogoutRequestCompleteEvent;
import com.cyrilor.android.events.NextStreamableTrackReadyEvent;
import com.cyrilor.android.events.PasswordResetRequestCompletedEvent;
import com.cyrilor.android.events.RecommendedArtistsLoadedEvent;
import com.cyrilor.android.events.RecommendedStationListReadyEvent;
import com.cyrilor.android.events.RecommendedToneListReadyEvent;
import com.cyrilor.android.events.StationLoadedEvent;
import com.cyrilor.android.events.StationSearchByArtistIdResultsReadyEvent;
import com.cyrilor.android.events.StationTracksLoadedEvent;
import com.cyrilor.android.events.StationsLoadedEvent;
import com.cyrilor.android.events.ToneReceivedEvent;
import com.cyrilor.android.events.ToneSearchSuggestionsAvailableEvent;
import com.cyrilor.android.events.TonesByAuthorReceivedEvent;
import com.cyrilor.android.events.TonesReceivedEvent;
import com.cyrilor.android.events.TrackSuggestionsLoadedEvent;
import com.cyrilor.android.events.UserLoggedInEvent;
import com.cyrilor.android.utils.BusProvider;
import com.cyrilor.android.utils.MXRUserSettings;
import com.cyrilor.android.utils.NetUtility;
import com.cyrilor.android.volley.GsonRequest;
import com.cyrilor.android.volley.MXRErrorListener;
import com.cyrilor.android.volley.MXRLoginErrorListener;
import com.cyrilor.android.volley.MXRLogoutErrorListener;
import com.cyrilor.android.volley.MXRVolleyError;
import com.cyrilor.android.volley.RawString;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class MXRApiController {

    /**
     * Single shared instance, created lazily by getInstance and never replaced afterwards.
     */
    private static MXRApiController controller;
    /**
     * Static header map that stays null until initializeHeaders runs; getInstance checks it to
     * enforce that call order.
     */
    private static Map<String, String> defaultHeaders;

    /**
     * In-flight artist suggestion request, kept so the next getArtistSuggestions call can cancel
     * it; the success listener sets it back to null.
     */
    private Request mLastArtistSuggestRequest;
    /**
     * In-flight filtered track suggestion request, cancelled by the next
     * filterTrackSuggestionsByArtistId call and cleared on success.
     */
    private Request mLastTrackSuggestRequest;
    /**
     * In-flight tone suggestion request, cancelled by the next getToneSuggestions call and cleared
     * once a response arrives.
     */
    private Request mLastToneSearchRequest;

    /**
     * Fails fast with IllegalArgumentException if the headers are missing, so every caller must
     * run initializeHeaders(Context) first; the instance itself is only built on the first
     * successful call.
     */
    public static MXRApiController getInstance(){
        if(defaultHeaders == null){
            throw new IllegalArgumentException("initializeHeaders(Context) must be called " +
                "before calling getInstance()");
        }
        if(controller == null){
            controller = new MXRApiController();
        }
        return controller;
    }

    /**
     * Each call replaces the whole map, so a map obtained earlier from getDefaultHeaders is not
     * updated by a later call.
     */
    public static void initializeHeaders(final Context context) {
        defaultHeaders = new HashMap<>();
        defaultHeaders.put("Content-Encoding", "application/json;charset=UTF-8");
        defaultHeaders.put("X-MSR-CLIENT", NetUtility.getMSRClientName(context));
        // Locale.US keeps the day and month names in English whatever the device language is, and
        // the GMT time zone makes the clock fields match the literal 'GMT' suffix in the pattern.
        DateFormat dateFormatUtcRfc1123 =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        dateFormatUtcRfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The client time is read once, here, so X-MSR-CLIENT-TIME keeps the moment of
        // initialization until initializeHeaders is called again.
        String currentUTCTimeInRFC1123Format =
            dateFormatUtcRfc1123.format(Calendar.getInstance().getTime());
        defaultHeaders.put("X-MSR-CLIENT-TIME", currentUTCTimeInRFC1123Format);
    }

    /**
     * Returns the live static map rather than a copy, and returns null if initializeHeaders has
     * not run yet.
     */
    public static Map<String, String> getDefaultHeaders(){
        return defaultHeaders;
    }

    // Gets a single station
    public void getStation(final long stationId){
        // The query is built as "id=" plus the id, so station 42 becomes "id=42".
        StationsRequest request = new StationsRequest(String.format("id=%s", stationId),
            new Response.Listener<BaseDTO<StationList>>() {
                @Override
                public void onResponse(BaseDTO<StationList> mxrStationList) {
                    // Expects at least one station in the result; only the first is turned into a
                    // StationLoadedEvent.
                    BusProvider.getInstance().post(new StationLoadedEvent(
                        mxrStationList.result.stations.get(0)));
                }
            }, new MXRErrorListener("station"));

        MXRApplication.addVolleyRequest(request);
    }

    // Gets multiple stations
    public void getStations(ArrayList<Long> stationIds){
        // Joins the ids into a repeated-key query: [5, 9] becomes "id=5&id=9". An empty list gives
        // an empty string, and the request is still sent.
        StringBuilder ids = new StringBuilder();
        for(Long id : stationIds){
            if(ids.length() != 0){
                ids.append("&");
            }
            ids.append("id=");
            ids.append(id);
        }

        StationsRequest request = new StationsRequest(ids.toString(),
            new Response.Listener<BaseDTO<StationList>>(){
                @Override
                public void onResponse(BaseDTO<StationList> mxrStationList) {
                    // The whole list is posted, in the order the server returns it, as one
                    // StationsLoadedEvent.
                    BusProvider.getInstance().post(new StationsLoadedEvent(
                        mxrStationList.result.stations));
                }
            }, new MXRErrorListener("stations"));
        MXRApplication.addVolleyRequest(request);
    }

    public void getArtistSuggestions(final String term){
        // Cancelling here happens before the length check below, so even a query that is too short
        // stops any earlier suggestion request that is still pending.
        if(mLastArtistSuggestRequest != null){
            mLastArtistSuggestRequest.cancel();
            mLastArtistSuggestRequest = null;
        }
        String searchTerm = null;
        // The term is percent-encoded for the URL; if UTF-8 were reported as unsupported, the raw
        // term is sent instead.
        try {
            searchTerm = URLEncoder.encode(term, "utf-8");
        }
        catch (UnsupportedEncodingException e) {
            searchTerm = term;
        }

        // Suggestions are only requested for two or more characters: "a" sends nothing, "ab" sends
        // a request for 20 artists from offset 0.
        if(!TextUtils.isEmpty(term) && term.length() > 1){
            mLastArtistSuggestRequest = new ArtistsSuggestRequest(searchTerm, 20, 0,
                new Response.Listener<BaseDTO<ArtistList>>(){
                    @Override
                    public void onResponse(BaseDTO<ArtistList> mxrArtistList) {
                        mLastArtistSuggestRequest = null;
                        // The event carries the original term, not the encoded one, so subscribers
                        // can match results to what the user typed.
                        BusProvider.getInstance().post(new ArtistsSuggestionsReadyEvent(term,
                            mxrArtistList.result.artists));
                    }
                }, new MXRErrorListener("artists-suggest"));

            MXRApplication.addVolleyRequest(mLastArtistSuggestRequest);
        }
    }

    /**
     * @param stationId id of station
     * @param limit recommendation limit
     * @param offset recommendation offset
     */
    public void getRecommendedArtistsForStation(final long stationId, final int limit,
                                                final int offset){
        // limit and offset are passed to the request unchanged; results are posted as a
        // RecommendedArtistsLoadedEvent.
        ArtistSuggestForStationRequest request = new ArtistSuggestForStationRequest(stationId,
            limit, offset, new Response.Listener<BaseDTO<ArtistList>>(){

                @Override
                public void onResponse(BaseDTO<ArtistList> mxrArtistList) {
                    BusProvider.getInstance().post(new RecommendedArtistsLoadedEvent(
                        mxrArtistList.result.artists));
                }
            }, new MXRErrorListener("artist-recommend-station"));

        MXRApplication.addVolleyRequest(request);
    }

    public void searchStations(final String term){
        StationSearchByStringRequest request = null;
        try {
            // Unlike the suggestion methods, this has no fallback to the raw term: if encoding
            // fails, no request is sent and an error event is posted instead.
            request = new StationSearchByStringRequest(
                URLEncoder.encode(term, "utf-8"),
                new Response.Listener<BaseDTO<StationList>>() {
                    @Override
                    public void onResponse(BaseDTO<StationList> mxrStationList) {
                        BusProvider.getInstance().post(
                            new StationsLoadedEvent(mxrStationList.result.stations));
                    }
                },
                new MXRErrorListener("search-station")
            );
            MXRApplication.addVolleyRequest(request);
        } catch (UnsupportedEncodingException e) {
            L.e("utf-8 is unsupported");
            // A bare VolleyError tagged "search-station" lets error subscribers treat this local
            // failure the same way as a failed network call.
            BusProvider.getInstance().post(new APIErrorEvent(new VolleyError(),
                "search-station"));
        }
    }

    public void searchStationsByTag(final String tag){
        StationsSearchByTagRequest request = null;
        try {
            // The tag is URL-encoded before being handed to the request; results are posted as the
            // same StationsLoadedEvent that plain searches use.
            request = new StationsSearchByTagRequest(URLEncoder.encode(tag, "utf-8"),
                new Response.Listener<BaseDTO<StationList>>(){
                    @Override
                    public void onResponse(BaseDTO<StationList> mxrStationList) {
                        BusProvider.getInstance().post(new StationsLoadedEvent(
                            mxrStationList.result.stations));
                    }
                }, new MXRErrorListener("search-station-by-tag"));
            MXRApplication.addVolleyRequest(request);
        } catch (UnsupportedEncodingException e) {
            L.e("utf-8 is unsupported");
            // Posts the same kind of error event that the listener would post, so the screen gets
            // a failure notice even though no request was sent.
            BusProvider.getInstance().post(new APIErrorEvent(new VolleyError(),
                "search-station-by-tag"));
        }
    }

    public void searchStationsByArtistId(final long artistId, final String artistName){
        // artistName is never sent to the server; it is only captured so the result event can
        // carry it.
        StationSearchByArtistIdRequest request = new StationSearchByArtistIdRequest(artistId,
            new Response.Listener<BaseDTO<StationList>>(){
            @Override
            public void onResponse(BaseDTO<StationList> mxrStationList) {
                BusProvider.getInstance().post(new StationSearchByArtistIdResultsReadyEvent(
                    artistName, mxrStationList.result.stations));
            }
        }, new MXRErrorListener("search-station-by-artist-id"));

        MXRApplication.addVolleyRequest(request);
    }

    public void getRelatedStations(long stationId){
        // Related stations reuse StationsLoadedEvent, so subscribers cannot tell these results
        // from a search by the event type alone.
        RelatedStationsRequest request = new RelatedStationsRequest(stationId,
            new Response.Listener<BaseDTO<StationList>>(){
                @Override
                public void onResponse(BaseDTO<StationList> mxrStationList) {
                    BusProvider.getInstance().post(new StationsLoadedEvent(
                        mxrStationList.result.stations));
                }
            }, new MXRErrorListener("related-stations"));

        MXRApplication.addVolleyRequest(request);
    }

    public void getRecommendedStationList(final int maxStationsPerSlot){
        // maxStationsPerSlot is passed to the request; the event carries the slot list from the
        // result.
        RecommendedStationListRequest request = new RecommendedStationListRequest(
            maxStationsPerSlot,
            new Response.Listener<BaseDTO<RecommendedStationList>>(){

                @Override
                public void onResponse(BaseDTO<RecommendedStationList> response) {
                    BusProvider.getInstance().post(new RecommendedStationListReadyEvent(
                        response.result.slots));
                }
            }, new MXRErrorListener("recommended-stations"));

        MXRApplication.addVolleyRequest(request);
    }

    public void getRecommendedToneList(){
        // Takes no parameters; the recommended tone slots from the result are posted as a
        // RecommendedToneListReadyEvent.
        RecommendedToneListRequest request = new RecommendedToneListRequest(
            new Response.Listener<BaseDTO<RecommendedToneList>>(){

                @Override
                public void onResponse(BaseDTO<RecommendedToneList> response) {
                    BusProvider.getInstance().post(new RecommendedToneListReadyEvent(
                        response.result.slots));
                }
            }, new MXRErrorListener("recommended-tones"));

        MXRApplication.addVolleyRequest(request);
    }

    public void getAppConfig(){
        AppConfigRequest request = new AppConfigRequest(
            new Response.Listener<BaseDTO<MXRAppConfig>>() {
                @Override
                public void onResponse(BaseDTO<MXRAppConfig> response) {
                    // The whole config object from the result is posted unchanged.
                    BusProvider.getInstance().post(new AppConfigReadyEvent(response.result));
                }
            }, new MXRErrorListener("appconfig"));

        MXRApplication.addVolleyRequest(request);
        // startTimer is called on the request only after it has been handed to the queue.
        request.startTimer();
    }

    public void getTonesByTag(final String tag, final int limit, final int offset){
        try {
            // Encoding failure posts a "tones-by-tag" error event instead of sending a request; on
            // success limit and offset page the results.
            TonesSearchByTag request = new TonesSearchByTag(URLEncoder.encode(tag, "utf-8"),
                limit, offset, new Response.Listener<BaseDTO<TonesResults>>() {
                @Override
                public void onResponse(BaseDTO<TonesResults> response) {
                    BusProvider.getInstance().post(new TonesReceivedEvent(
                        response.result.ringtones));
                }
            }, new MXRErrorListener("tones-by-tag"));
            MXRApplication.addVolleyRequest(request);
        } catch (UnsupportedEncodingException e) {
            L.e("utf-8 is unsupported");
            BusProvider.getInstance().post(new APIErrorEvent(new VolleyError(),
                "tones-by-tag"));
        }
    }

    public void getTonesByString(final String string, final int limit, final int offset){
        try {
            // Shares TonesReceivedEvent with tag search and id lookups, so subscribers receive the
            // same event type for all three.
            ToneSearchByStringRequest request = new ToneSearchByStringRequest(
                URLEncoder.encode(string, "utf-8"), limit, offset,
                new Response.Listener<BaseDTO<TonesResults>>(){
                    @Override
                    public void onResponse(BaseDTO<TonesResults> response) {
                        BusProvider.getInstance().post(new TonesReceivedEvent(
                            response.result.ringtones));
                    }
                }, new MXRErrorListener("tones-by-string"));
            MXRApplication.addVolleyRequest(request);
        } catch (UnsupportedEncodingException e) {
            L.e("utf-8 is unsupported");
            BusProvider.getInstance().post(new APIErrorEvent(new VolleyError(),
                "tones-by-string"));
        }
    }

    public void getTonesByAuthor(MXRRingtone ringtone, int limit, int offset){
        // The author is identified by the ringtone's ext_owner_id together with its ext_ns, so
        // both fields must be set on the ringtone passed in.
        ToneSearchByAuthorRequest request = new ToneSearchByAuthorRequest(
            ringtone.ext_owner_id, ringtone.ext_ns, limit, offset,
            new Response.Listener<BaseDTO<TonesResults>>(){

                @Override
                public void onResponse(BaseDTO<TonesResults> response) {
                    BusProvider.getInstance().post(new TonesByAuthorReceivedEvent(
                        response.result.ringtones));
                }
            }, new MXRErrorListener("tones-by-author"));

        MXRApplication.addVolleyRequest(request);
    }

    public void getTonesByAuthorFromCache(MXRRingtone ringtone, int limit){
        // Same author query as getTonesByAuthor but always from offset 0, built as a cache
        // request.
        ToneSearchByAuthorCacheRequest request = new ToneSearchByAuthorCacheRequest(
            ringtone.ext_owner_id, ringtone.ext_ns, limit, 0,
            new Response.Listener<BaseDTO<TonesResults>>(){

            @Override
            public void onResponse(BaseDTO<TonesResults> response) {
                BusProvider.getInstance().post(new TonesByAuthorReceivedEvent(
                    response.result.ringtones));
            }
        }, new MXRErrorListener("tones-by-author-cache"));

        // The request is queued only when it reports a cache entry; otherwise nothing is sent and
        // no event of any kind is posted.
        if(request.hasCacheEntry()){
            MXRApplication.addVolleyRequest(request);
        }
    }

    public void getRingtone(final long ringtoneId){
        // Builds the query "id=" plus the ringtone id and expects the result to hold at least one
        // ringtone; only the first is used.
        ToneReadRequest request = new ToneReadRequest(String.format("id=%s", ringtoneId),
            new Response.Listener<BaseDTO<TonesResults>>() {
                @Override
                public void onResponse(BaseDTO<TonesResults> response) {
                    BusProvider.getInstance().post(new ToneReceivedEvent(
                        response.result.ringtones.get(0)));
                }
            }, new MXRErrorListener("ringtone"));

        MXRApplication.addVolleyRequest(request);
    }

    public void getRingtones(ArrayList<Long> ringtoneIds){
        // Builds the same repeated "id=" query as getStations, for example [3, 4] becomes
        // "id=3&id=4".
        StringBuilder ids = new StringBuilder();
        for(Long id : ringtoneIds){
            if(ids.length() != 0){
                ids.append("&");
            }
            ids.append("id=");
            ids.append(id);
        }

        ToneReadRequest request = new ToneReadRequest(ids.toString(),
            new Response.Listener<BaseDTO<TonesResults>>() {
                @Override
                public void onResponse(BaseDTO<TonesResults> response) {
                    BusProvider.getInstance().post(new TonesReceivedEvent(
                        response.result.ringtones));
                }
            }, new MXRErrorListener("ringtones"));

        MXRApplication.addVolleyRequest(request);
    }

    public void getToneSuggestions(final String query){
        // As with artist suggestions, the previous tone suggestion request is cancelled before the
        // length check, so a one-character query still stops it.
        if(mLastToneSearchRequest != null){
            mLastToneSearchRequest.cancel();
            mLastToneSearchRequest = null;
        }
        String searchTerm = null;
        try {
            searchTerm = URLEncoder.encode(query, "utf-8");
        }
        catch (UnsupportedEncodingException e) {
            searchTerm = query;
        }

        // Needs at least two characters; unlike the typed requests here, this one receives the raw
        // response body as a RawString.
        if( !TextUtils.isEmpty(query) && query.length() > 1 ){
            mLastToneSearchRequest = new ToneSearchSuggestionRequest(searchTerm,
                new Response.Listener<RawString>(){

                    @Override
                    public void onResponse(RawString response) {
                        // json response format
                        // {"responseHeader": {..., "status": <int>, ...},
                        // "terms": [..., ["result_1", count_1, "result_2", count_2, ...]]}
                        mLastToneSearchRequest = null;
                        // The body is parsed by hand rather than through a DTO. The suggestions
                        // sit at index 1 of "terms" as a flat list of alternating text and count,
                        // e.g. ["rock", 12, "rap", 7], which yields two suggestions: ("rock", 12)
                        // and ("rap", 7).
                        JsonParser parser = new JsonParser();
                        Gson gson = new Gson();
                        // Parses the raw body into a JSON tree so that only the status field and
                        // the terms array need to be read.
                        JsonObject r = parser.parse(response.string).getAsJsonObject();
                        int responseCode =
                            gson.fromJson(r.getAsJsonObject("responseHeader").get("status"),
                                Integer.class);
                        // A non-zero status in responseHeader is reported as a ServerError tagged
                        // "tones-suggest", and no suggestions are posted.
                        if(responseCode != 0){
                            BusProvider.getInstance().post(new APIErrorEvent(new ServerError(),
                                "tones-suggest"));
                            return;
                        }
                        JsonArray terms = r.getAsJsonArray("terms");
                        JsonArray innerArray = terms.get(1).getAsJsonArray();

                        ArrayList<MXRToneSearchSuggestion> suggestions = new ArrayList<>();
                        // Each pass reads two elements: the text at i and the count at i + 1. The
                        // extra ++i inside the body plus the loop's i++ advance two places per
                        // suggestion.
                        for(int i=0; i<innerArray.size(); i++){
                            String suggestion_text = gson.fromJson(innerArray.get(i), String.class);
                            // The count is read as a Long and stored as the suggestion's second
                            // constructor argument.
                            long suggestion_id = gson.fromJson(innerArray.get(++i), Long.class);
                            suggestions.add(new MXRToneSearchSuggestion(
                                suggestion_text, suggestion_id));
                        }

                        // The event carries the original query so subscribers can drop results for
                        // text the user has since changed.
                        BusProvider.getInstance().post(new ToneSearchSuggestionsAvailableEvent(
                            query, suggestions));
                    }
                }, new MXRErrorListener("tones-suggest"));

            MXRApplication.addVolleyRequest(mLastToneSearchRequest);
        }
    }

    public void setStationAsFavorite(long stationId){
        // The success listener is empty, so marking a favorite posts no event; only failures are
        // reported, under "station-set-taste".
        SetStationTasteRequest request = new SetStationTasteRequest(stationId,
            new Response.Listener<RawString>() {
                @Override
                public void onResponse(RawString response) {}
            }, new MXRErrorListener("station-set-taste"));

        MXRApplication.addVolleyRequest(request);
    }

    public void removeStationAsFavorite(long stationId){
        // Like setStationAsFavorite, success is silent and only failures are reported, under
        // "station-clear-taste".
        ClearStationTasteRequest request = new ClearStationTasteRequest(stationId,
            new Response.Listener<RawString> () {
                @Override
                public void onResponse(RawString response) {
                }
            }, new MXRErrorListener("station-clear-taste"));

        MXRApplication.addVolleyRequest(request);
    }

    public void fanArtist(long stationId, long artistId){
        SetItemTastesRequest request = new SetItemTastesRequest(stationId,
            new Response.Listener<BaseDTO<TastesResult>>() {
                @Override
                public void onResponse(BaseDTO<TastesResult> response) {
                }
            }, new MXRErrorListener("set-tastes"));
        // The artist id is added to the request after it is built and before it is queued, so it
        // is part of the body that is sent.
        request.addFanArtistId(artistId);

        MXRApplication.addVolleyRequest(request);
    }

    public void banArtist(long stationId, long artistId){
        SetItemTastesRequest request = new SetItemTastesRequest(stationId,
            new Response.Listener<BaseDTO<TastesResult>>() {
                @Override
                public void onResponse(BaseDTO<TastesResult> response) {
                }
            }, new MXRErrorListener("set-tastes"));
        // Same request type as fanArtist but with the id added as a ban; both report failures
        // under "set-tastes".
        request.addBanArtistId(artistId);

        MXRApplication.addVolleyRequest(request);
    }

    public void setBatchStationItemTastes(long stationId, ArrayList<Long> fanTrackIds,
                                        ArrayList<Long> banTrackIds, ArrayList<Long> fanArtistIds,
                                        ArrayList<Long> banArtistIds){
        SetItemTastesRequest request = new SetItemTastesRequest(stationId,
            new Response.Listener<BaseDTO<TastesResult>>() {
                @Override
                public void onResponse(BaseDTO<TastesResult> response) {
                }
            }, new MXRErrorListener("set-tastes"));
        // All four lists go into one request, so a single call records fan and ban choices for
        // tracks and artists together.
        request.addFanTrackIds(fanTrackIds);
        request.addBanTrackIds(banTrackIds);
        request.addFanArtistIds(fanArtistIds);
        request.addBanArtistIds(banArtistIds);

        MXRApplication.addVolleyRequest(request);
    }

    public void setBatchClearStationItemTastes(
        long stationId, ArrayList<Long> clearTrackIds, ArrayList<Long> clearArtistIds
    ){
        ClearItemTastesRequest request = new ClearItemTastesRequest(stationId,
            new Response.Listener<BaseDTO<TastesResult>>() {
                @Override
                public void onResponse(BaseDTO<TastesResult> response) {
                }
            }, new MXRErrorListener("clear-tastes"));
        // Track and artist ids to clear are combined into one ClearItemTastesRequest for the
        // station.
        request.addTrackIds(clearTrackIds);
        request.addArtistIds(clearArtistIds);
        MXRApplication.addVolleyRequest(request);
    }

    public void fanTrack(long stationId, long trackId){
        SetItemTastesRequest request = new SetItemTastesRequest(stationId,
            new Response.Listener<BaseDTO<TastesResult>>() {
                @Override
                public void onResponse(BaseDTO<TastesResult> response) {
                }
            }, new MXRErrorListener("set-tastes"));
        // Adds one fan track id; success is silent and failure is reported under "set-tastes".
        request.addFanTrackId(trackId);

        MXRApplication.addVolleyRequest(request);
    }

    public void banTrack(long stationId, long trackId){
        SetItemTastesRequest request = new SetItemTastesRequest(stationId,
            new Response.Listener<BaseDTO<TastesResult>>() {
                @Override
                public void onResponse(BaseDTO<TastesResult> response) {
                }
            }, new MXRErrorListener("set-tastes"));
        // Adds one ban track id; apart from that it matches fanTrack.
        request.addBanTrackId(trackId);

        MXRApplication.addVolleyRequest(request);
    }

    public void clearArtistTaste(long stationId, long artistId){
        ClearItemTastesRequest request = new ClearItemTastesRequest(stationId,
            new Response.Listener<BaseDTO<TastesResult>>() {
                @Override
                public void onResponse(BaseDTO<TastesResult> response) {
                }
            }, new MXRErrorListener("clear-tastes"));
        // Clears the taste for one artist on the station; failures use the shared "clear-tastes"
        // tag.
        request.addArtistId(artistId);
        MXRApplication.addVolleyRequest(request);
    }

    public void clearTrackTaste(long stationId, long trackId){
        ClearItemTastesRequest request = new ClearItemTastesRequest(stationId,
            new Response.Listener<BaseDTO<TastesResult>>() {
                @Override
                public void onResponse(BaseDTO<TastesResult> response) {
                }
            }, new MXRErrorListener("clear-tastes"));
        // Clears the taste for one track on the station, using the same request type as
        // clearArtistTaste.
        request.addTrackId(trackId);
        MXRApplication.addVolleyRequest(request);
    }

    public void getStationTastes(final long stationId){
        // Passes false as the user-tastes flag to the private overload.
        getStationTastes(stationId, false);
    }

    public void getStationAndUserTastes(final long stationId){
        // Passes true as the user-tastes flag to the private overload.
        getStationTastes(stationId, true);
    }

    // Drops the cached tastes of this station from the request queue cache
    public void invalidateStationTastesCache(long stationId, boolean shouldGetUserTastes){
        // The request is built with the same arguments that getStationTastes uses but is never
        // queued; it serves only to invalidate its own entry in the application's request queue
        // cache.
        GetItemTastesRequest request =
            new GetItemTastesRequest(stationId, shouldGetUserTastes,
                new Response.Listener<BaseDTO<TastesResult>>() {

                @Override
                public void onResponse(BaseDTO<TastesResult> response) {

                }
            }, new MXRErrorListener("get-tastes"));

        // Passes true as the second argument to invalidateCache on the application's request queue
        // cache.
        request.invalidateCache(MXRApplication.getInstance().getRequestQueueCache(), true);
    }

    /**
     * Both public taste getters end here; the flag is passed to GetItemTastesRequest unchanged.
     */
    private void getStationTastes(final long stationId, boolean shouldGetUserTastes){
        GetItemTastesRequest request =
            new GetItemTastesRequest(stationId, shouldGetUserTastes,
                new Response.Listener<BaseDTO<TastesResult>>() {

            @Override
            public void onResponse(BaseDTO<TastesResult> response) {
                // stationId is captured from the call so subscribers know which station the tastes
                // belong to.
                BusProvider.getInstance().post(new ItemTastesReadyEvent(stationId,
                    response.result));
            }
        }, new MXRErrorListener("get-tastes"));

        MXRApplication.addVolleyRequest(request);
    }

    public void getArtist(long artistId){
        // Single-artist lookup; the result list is posted as an ArtistsLoadedEvent just like
        // getArtists.
        ArtistsRequest request = new ArtistsRequest("id=" + artistId,
            new Response.Listener<BaseDTO<ArtistList>>() {
                @Override
                public void onResponse(BaseDTO<ArtistList> response) {
                    BusProvider.getInstance().post(new ArtistsLoadedEvent(
                        response.result.artists));
                }
            }, new MXRErrorListener("artists"));

        MXRApplication.addVolleyRequest(request);
    }

    public void getArtists(ArrayList<Long> artistIds){
        // Builds the repeated "id=" query from the list, for example [7] becomes "id=7" and [7, 8]
        // becomes "id=7&id=8".
        StringBuilder ids = new StringBuilder();
        for(Long id : artistIds){
            if(ids.length() != 0){
                ids.append("&");
            }
            ids.append("id=");
            ids.append(id);
        }

        ArtistsRequest request = new ArtistsRequest(ids.toString(),
            new Response.Listener<BaseDTO<ArtistList>>() {
                @Override
                public void onResponse(BaseDTO<ArtistList> response) {
                    BusProvider.getInstance().post(
                        new ArtistsLoadedEvent(response.result.artists));
                }
            }, new MXRErrorListener("artists"));

        MXRApplication.addVolleyRequest(request);
    }

    public void getTracksForStation(final long stationId, ArrayList<Long> trackIds){
        // Builds the repeated "id=" query for the track ids.
        StringBuilder ids = new StringBuilder();
        for(Long id : trackIds){
            if(ids.length() != 0){
                ids.append("&");
            }
            ids.append("id=");
            ids.append(id);
        }

        TracksRequest request = new TracksRequest(ids.toString(),
            new Response.Listener<BaseDTO<TrackList>>() {
                @Override
                public void onResponse(BaseDTO<TrackList> response) {
                    // The same TracksRequest is used for artist tracks; only the event type and
                    // the captured station id tell the two cases apart.
                    BusProvider.getInstance().post(new StationTracksLoadedEvent(stationId,
                        response.result.tracks));
                }
            }, new MXRErrorListener("tracks"));

        MXRApplication.addVolleyRequest(request);
    }

    public void getTracksForArtist(final long artistId, ArrayList<Long> trackIds){
        // Same query building as getTracksForStation; the result is tied to artistId instead.
        StringBuilder ids = new StringBuilder();
        for(Long id : trackIds){
            if(ids.length() != 0){
                ids.append("&");
            }
            ids.append("id=");
            ids.append(id);
        }

        TracksRequest request = new TracksRequest(ids.toString(),
            new Response.Listener<BaseDTO<TrackList>>() {
                @Override
                public void onResponse(BaseDTO<TrackList> response) {
                    BusProvider.getInstance().post(new ArtistTracksLoadedEvent(artistId,
                        response.result.tracks));
                }
            }, new MXRErrorListener("tracks"));

        MXRApplication.addVolleyRequest(request);
    }

    public void getTrackSuggestionsByArtistId(final long artistId, final int limit,
            final int offset){
        // Passes null as the filter, so the event's filter is null too, which lets subscribers
        // tell unfiltered results from those of filterTrackSuggestionsByArtistId.
        TracksByArtistIdRequest request = new TracksByArtistIdRequest(artistId, limit, offset, null,
            new Response.Listener<BaseDTO<TracksByArtistId>>() {
            @Override
            public void onResponse(BaseDTO<TracksByArtistId> response) {
                BusProvider.getInstance().post(new TrackSuggestionsLoadedEvent(null,
                    response.result.all_tracks));
            }
        }, new MXRErrorListener("tracks-suggest-by-artist-id"));

        MXRApplication.addVolleyRequest(request);
    }

    public void filterTrackSuggestionsByArtistId(final long artistId, final String filter){
        // Cancels the previous filtered request so results for older text do not arrive after
        // newer ones.
        if(mLastTrackSuggestRequest != null){
            mLastTrackSuggestRequest.cancel();
            mLastTrackSuggestRequest = null;
        }

        // A null filter is kept as null and still sent; if encoding fails, the unencoded filter is
        // sent.
        String searchTerm = filter;
        if(filter != null){
            try{
                searchTerm = URLEncoder.encode(filter, "utf-8");
            }
            catch (UnsupportedEncodingException e){

            }
            L.d("track suggestion request: " + filter);
        }

        // Filtered suggestions always ask for 20 tracks from offset 0, and there is no minimum
        // length check as in the other suggestion methods.
        mLastTrackSuggestRequest = new TracksByArtistIdRequest(artistId, 20, 0, searchTerm,
            new Response.Listener<BaseDTO<TracksByArtistId>>() {
                @Override
                public void onResponse(BaseDTO<TracksByArtistId> response) {
                    mLastTrackSuggestRequest = null;
                    // The event carries the unencoded filter so subscribers can match it against
                    // the current input.
                    BusProvider.getInstance().post(new TrackSuggestionsLoadedEvent(filter,
                        response.result.all_tracks));
                }

            }, new MXRErrorListener("tracks-suggest-by-artist-id"));
        MXRApplication.addVolleyRequest(mLastTrackSuggestRequest);
    }

    public void login(final Activity activity, final MXRProviderType provider,
                      final String token) {
        // The profile is stored in the session manager before the event is posted, so subscribers
        // to UserLoggedInEvent can already read it there.
        Response.Listener<BaseDTO<LoginResult>> loginListener =
                new Response.Listener<BaseDTO<LoginResult>>() {
                    @Override
                    public void onResponse(BaseDTO<LoginResult> response) {
                        // only the first profile is used
                        MXRProfile profile = response.result.profiles.get(0);

                        MXRLoginSessionManager.getInstance(activity).setProfile(profile);
                        BusProvider.getInstance().post(
                                new UserLoggedInEvent(
                                        response.result.user_id,
                                        profile));
                    }
                };

        GsonRequest<BaseDTO<LoginResult>> request;
        // The provider picks the request type; each case gets its own MXRLoginErrorListener rather
        // than a tagged MXRErrorListener.
        switch(provider){
            case FACEBOOK:
                request = new FacebookLoginRequest(token, loginListener,
                    new MXRLoginErrorListener());
                break;
            case GPLUS:
                request = new GooglePlusLoginRequest(token, loginListener,
                    new MXRLoginErrorListener());
                break;
            case TWITTER:
                // For Twitter the token string is turned into SerializableTwitterLoginParams, and
                // its token and secret are sent as two separate values.
                SerializableTwitterLoginParams twitterParams =
                    new SerializableTwitterLoginParams(token);
                request = new TwitterLoginRequest(twitterParams.token, twitterParams.secret,
                    loginListener, new MXRLoginErrorListener());
                break;
            case EMAIL:
                // For EMAIL the token argument is ignored; the credentials come from the last
                // attempted email login saved in MXRUserSettings.
                String email = MXRUserSettings.getLastAttemptedEmailLogin();
                String password = MXRUserSettings.getLastAttemptedEmailPassword();
                request = new EmailLoginRequest(email, password, loginListener,
                    new MXRLoginErrorListener());
                break;
            default:
                // Any other provider value falls back to a Facebook login with the given token.
                request = new FacebookLoginRequest(token, loginListener,
                    new MXRLoginErrorListener());
                break;
        }

        MXRApplication.addVolleyRequest(request);
    }

    public void login(final Activity activity, final MXRProviderType provider, String email,
                    String password){
        // Same success handling as the token-based login: the first profile is stored, then
        // UserLoggedInEvent is posted.
        Response.Listener<BaseDTO<LoginResult>> loginListener =
            new Response.Listener<BaseDTO<LoginResult>>() {
                @Override
                public void onResponse(BaseDTO<LoginResult> response) {
                    MXRProfile profile = response.result.profiles.get(0);
                    MXRLoginSessionManager.getInstance(activity).setProfile(profile);
                    BusProvider.getInstance().post(
                            new UserLoggedInEvent(
                                    response.result.user_id,
                                    profile));
                }
            };

        GsonRequest<BaseDTO<LoginResult>> request;
        // Both branches build the same EmailLoginRequest, so every provider value logs in with the
        // given email and password.
        switch(provider){
            case EMAIL:
                request = new EmailLoginRequest(email, password,
                    loginListener, new MXRLoginErrorListener());
                break;
            default:
                request = new EmailLoginRequest(email, password,
                    loginListener, new MXRLoginErrorListener());
                break;
        }

        MXRApplication.addVolleyRequest(request);
    }

    public void logout() {
        // Success posts LogoutRequestCompleteEvent; failures go to MXRLogoutErrorListener instead
        // of a tagged listener.
        GsonRequest<BaseDTO<Object>> request =
                new LogoutRequest(new Response.Listener<BaseDTO<Object>>() {
                    @Override
                    public void onResponse(BaseDTO<Object> response) {
                        BusProvider.getInstance().post(new LogoutRequestCompleteEvent());
                    }
                }, new MXRLogoutErrorListener());

        MXRApplication.addVolleyRequest(request);
    }

    public void createEmailAccount(final String email, final String password){
        // The response body is not read; the event carries the email and password passed in so a
        // subscriber can go on to sign in with them.
        EmailCreateAccountRequest request = new EmailCreateAccountRequest(email, password,
            new Response.Listener<BaseDTO<LoginResult>>(){

                @Override
                public void onResponse(BaseDTO<LoginResult> response) {
                    BusProvider.getInstance().post(new EmailAccountCreatedEvent(email, password));
                }
            }, new MXRErrorListener("create-account"));

        MXRApplication.addVolleyRequest(request);
    }

    public void resetPassword(final String email){
        // ResetPasswordRequest URL-encodes the email for the query.
        ResetPasswordRequest request = new ResetPasswordRequest(email ,
            new Response.Listener<BaseDTO<Object>>(){
                @Override
                 public void onResponse(BaseDTO<Object> response){
                    // The response body is not read; success is reported only as a
                    // PasswordResetRequestCompletedEvent.
                    BusProvider.getInstance().post(new PasswordResetRequestCompletedEvent());
                }
            }, new MXRErrorListener("reset-password"));

        MXRApplication.addVolleyRequest(request);
    }


    /**
     * a boolean to force high quality and a boolean to indicate this is a result of a skip
     */

    public void getSong(
        final long station_id, long recommendArtistId, boolean forceHighQuality, boolean userSkip
    ) {
        // Stays 0 unless the player error test setting is on, and 0 is the only value that lets
        // the real request be sent below.
        int errorTestOption = 0;
        if(MXRUserSettings.getRadioAPIPlayerErrorEnabled()) {
            errorTestOption = MXRUserSettings.getIndexForAPIErrorTest();
            // Options 1 to 9 each post one ready-made failure instead of fetching a song: 1 to 4
            // and 9 are MXRVolleyError bodies in the API's error format, while 5 to 8 are Volley's
            // own server, parse, timeout and network errors.
            if (errorTestOption > 0) {
                if (errorTestOption == 1) {
                    // Every test error uses the "nextsongready" tag, the same tag as the real
                    // request's error listener, so subscribers handle it exactly as a real
                    // failure.
                    BusProvider.getInstance().post(new APIErrorEvent(new MXRVolleyError(
                            "{\"success\": false, \"error\": 104, \"message\": \"no more songs\", " +
                                    "\"user_message\": \"\"}"),
                            "nextsongready"));

                } else if (errorTestOption == 2) {
                    BusProvider.getInstance().post(new APIErrorEvent(new MXRVolleyError(
                            "{\"success\": false, \"error\": 104, \"message\": " +
                                    "\"run out of songs\", \"user_message\": \"\"}"),
                            "nextsongready"));


                } else if (errorTestOption == 3) {
                    BusProvider.getInstance().post(new APIErrorEvent(new MXRVolleyError(
                            "{\"success\": false, \"error\": 107, \"message\": \"not in region\", " +
                                    "\"user_message\": \"\"}"),
                            "nextsongready"));


                } else if (errorTestOption == 4) {
                    BusProvider.getInstance().post(new APIErrorEvent(new MXRVolleyError(
                            "{\"success\": false, \"error\": 101, \"message\": " +
                                    "\"skip limit exceeded\", \"user_message\": \"\"}"),
                            "nextsongready"));


                } else if (errorTestOption == 5) {
                    // NetworkResponse is built with a null body so the ServerError has a response
                    // object without any content.
                    ServerError serverError = new ServerError(new NetworkResponse(null));
                    BusProvider.getInstance().post(new APIErrorEvent(serverError,
                        "nextsongready"));


                } else if (errorTestOption == 6) {
                    ParseError parseError = new ParseError(new NetworkResponse(null));
                    BusProvider.getInstance().post(new APIErrorEvent(parseError,
                        "nextsongready"));


                } else if (errorTestOption == 7) {
                    TimeoutError timeoutError = new TimeoutError();
                    BusProvider.getInstance().post(new APIErrorEvent(timeoutError,
                        "nextsongready"));


                } else if (errorTestOption == 8) {
                    NetworkError networkError = new NetworkError();
                    BusProvider.getInstance().post(new APIErrorEvent(networkError,
                        "nextsongready"));


                } else if (errorTestOption == 9) {
                    BusProvider.getInstance().post(new APIErrorEvent(new MXRVolleyError(
                        "{\"success\": false, \"error\": -1, \"message\": \"internal server error\", " +
                            "\"user_message\": \"\"}"),
                        "nextsongready"));

                }
            }
            // Logs the chosen option whenever the test setting is on, including when it is 0 and
            // nothing is posted.
            L.d("song error test option " + errorTestOption);
        }else if(errorTestOption == 0){

                // Reached only when the error test setting is off; the station, recommended
                // artist, quality and skip flags are all passed to MXRStreamableSongRequest.
                GsonRequest<BaseDTO<NextStationTrackResult>> request = new MXRStreamableSongRequest(
                    station_id, recommendArtistId, forceHighQuality, userSkip,
                    new Response.Listener<BaseDTO<NextStationTrackResult>>() {
                        @Override
                        public void onResponse(BaseDTO<NextStationTrackResult> response) {
                            // The result is converted with toMXRPlayerItem before posting, so
                            // subscribers get a player item rather than the raw DTO.
                            BusProvider.getInstance().post(new NextStreamableTrackReadyEvent(
                                response.result.toMXRPlayerItem()));
                        }
                    }, new MXRErrorListener("nextsongready"));

                MXRApplication.addVolleyRequest(request);

        }

    }

    /**
     * Builds a fixed list of stations from hard-coded names, ids and image addresses; category
     * only decides how many are included.
     */
    private ArrayList<MXRStation> getMockStations(String category){
        ArrayList<MXRStation> list = new ArrayList<>();

        MXRStation callerStation = new MXRStation();
        callerStation.image_url = "http://lh5.ggpht.com/" +
            "AsnFb1-M_fNyvJ1gn38rwvnGzo9XC8ZYiHgPTM7JhqkIjNwYj689QWzjq24iG-jEpmXUOz_PPgLpSpSzm52u";
        callerStation.name = "Crunk";
        callerStation.id = 3282982;
        list.add(callerStation);


        MXRStation callerStation2 = new MXRStation();
        callerStation2.image_url = "http://lh5.ggpht.com/" +
            "JPT6-5Jj2hNYRyMw1Yigl9Mp_v1br4XzOBSWbY7a4qY-69XYfAUnH7qxc2BBHntoWzuy5aKWXZc0-3055QM";
        callerStation2.name = "Skate Punk";
        callerStation2.id = 3150611;
        list.add(callerStation2);


        MXRStation callerStation3 = new MXRStation();
        callerStation3.image_url = "http://lh6.ggpht.com/" +
            "889J_-6mgX0jWqjr4Bv4P65mls4FIRbVfD81xTfgvqrGH-2llqNW-UIjmwLde1UDb_-2bZ2CMe8HpCWPtVI";
        callerStation3.name = "Motown";
        callerStation3.id = 3150612;
        list.add(callerStation3);


        MXRStation callerStation4 = new MXRStation();
        callerStation4.image_url = "http://lh5.ggpht.com/" +
            "uLXqL0DlgylgaBDRz2WVr7Rjkic-jYlgy0fN6e9nMtfYxOziO_WsDmH5hMfTYJAnQEDlq2QJejgKJ2HoJZTg";
        callerStation4.name = "Neo Soul";
        callerStation4.id = 3150615;
        list.add(callerStation4);


        MXRStation callerStation5 = new MXRStation();
        callerStation5.image_url = "http://lh4.ggpht.com/" +
            "jOG9r6CK6_LAirw-Djju7GzFJcso76qeK1ausEmV1fjhOugVWnV-m0D6-ZTPNNuwp1HVGKSgLtC6W_jJxkA";
        callerStation5.name = "Nu Disco";
        callerStation5.id = 3150614;
        list.add(callerStation5);


        MXRStation callerStation6 = new MXRStation();
        callerStation6.image_url = "http://lh4.ggpht.com/" +
            "ixljZCwP2l5K7CP4Tql4yptf779yHx5l03Adxec-XM3-ZAXNyV23NmgI9ODhSRlVTer-K_NTdWRRL_V-zGRk";
        callerStation6.name = "Afrobeat";
        callerStation6.id = 3150616;
        list.add(callerStation6);


        MXRStation callerStation7 = new MXRStation();
        callerStation7.image_url = "http://lh5.ggpht.com/" +
            "MqAS6PRhIiQlirir8ZUplUVWlVj9DwiSPz072xxhQNLJZ9yo1XBpiWV7-NsQJs_la1TDl2LtKU8KYkZmnUc";
        callerStation7.name = "Soul";
        callerStation7.id = 3282980;
        list.add(callerStation7);


        // The exact text "Today's Hits" yields the first seven stations; any other category adds
        // five more for twelve, and a null category would throw on equals.
        if(!category.equals("Today's Hits")){
            MXRStation callerStation8 = new MXRStation();
            callerStation8.image_url = "http://lh6.ggpht.com/" +
                "b96SSBpoCKiCSV3L_5ILL9sB9WCDk9zCnJNSxCX_ZJGzMPLnpfo-7Csf-HtKQ7HpONR_B_EQ4EfHBIACmm6f";
            callerStation8.name = "Flo's Favorites";
            callerStation8.id = 3291936;
            list.add(callerStation8);


            MXRStation callerStation9 = new MXRStation();
            callerStation9.image_url = "http://lh5.ggpht.com/" +
                "wunl9VdKAf69wUievuhqI2bUW1IqAdj18gNlPYoCFd0fysAPNXMkzClZXXSuQaihQn3QJRCQ-AwPN63BotM";
            callerStation9.name = "New Age";
            callerStation9.id = 3282987;
            list.add(callerStation9);


            MXRStation callerStation10 = new MXRStation();
            callerStation10.image_url = "http://lh3.ggpht.com/" +
                "INYUII0RHMYjOWYm-GvvDcQf5-wWFmLHjIbnYPaRF2FIXX2yWx9ZB1cnZQD15Aukh7XpZwwaoSeyl1iJwhr4";
            callerStation10.name = "Bluegrass";
            callerStation10.id = 3282917;
            list.add(callerStation10);


            MXRStation callerStation11 = new MXRStation();
            callerStation11.image_url = "http://lh4.ggpht.com/" +
                "lCFPV9ZsUGlim537xvx500PtB9HXiyzUnUTqD2FgTjkjZ5wTU7WuS0XNT9BtyemyW9bQa_ZE5tfwSMO-BlIo";
            callerStation11.name = "Latin Pop";
            callerStation11.id = 3282932;
            list.add(callerStation11);


            MXRStation callerStation12 = new MXRStation();
            callerStation12.image_url = "http://lh6.ggpht.com/" +
                "JXK1gEOmxYddE_3gKkB9uGG9ReBsCmZcPpwlD0JErH56FEVtQyZ7zn3IOkFvSTMGUaNdxMgaJMM1taFdWinj";
            callerStation12.name = "Best of Latin";
            callerStation12.id = 3282933;
            list.add(callerStation12);
        }


        return list;
    }

    /**
     * Builds three fixed slots, "Featured", "Today's Hits" and "Latin", holding 12, 7 and 12
     * station ids, and trims each one to maxStationsPerSlot.
     */
    private ArrayList<MXRStationSlot> getMockStationSlots(final int maxStationsPerSlot){
        ArrayList<MXRStationSlot> slots = new ArrayList<>();

        ArrayList<Long> stationIds = new ArrayList<>();
        stationIds.add(3291936L);   //Flos Favorites
        stationIds.add(2601047L);
        stationIds.add(2500627L);
        stationIds.add(3131514L);
        stationIds.add(3150504L);
        stationIds.add(2712293L);
        stationIds.add(3150612L);   //Motown
        stationIds.add(3150514L);
        stationIds.add(3282933L);   //Best of Latin
        stationIds.add(3282918L);
        stationIds.add(3282903L);
        stationIds.add(3298436L);
        MXRStationSlot recommendedSlot = new MXRStationSlot("Featured", stationIds);
        // With maxStationsPerSlot 5, the twelve "Featured" ids are cut down to the first five.
        limitSlotToMaxStationsPerSlot(recommendedSlot, maxStationsPerSlot);
        slots.add(recommendedSlot);



        ArrayList<Long> stationIds2 = new ArrayList<>();
        stationIds2.add(3282998L);
        stationIds2.add(3282997L);
        stationIds2.add(3282913L);
        stationIds2.add(2500637L);
        stationIds2.add(2737953L);
        stationIds2.add(3283000L);
        stationIds2.add(3282999L);
        MXRStationSlot todayslots = new MXRStationSlot("Today's Hits", stationIds2);
        limitSlotToMaxStationsPerSlot(todayslots, maxStationsPerSlot);
        slots.add(todayslots);


        ArrayList<Long> stationIds3 = new ArrayList<>();
        stationIds3.add(3282933L); // Best of Latin
        stationIds3.add(3282925L);
        stationIds3.add(3282929L);
        stationIds3.add(3282930L);
        stationIds3.add(3282932L); // Latin Pop
        stationIds3.add(3282876L);
        stationIds3.add(3283000L);
        stationIds3.add(3282931L);
        stationIds3.add(3282926L);
        stationIds3.add(3282953L);
        stationIds3.add(3150557L);
        stationIds3.add(3282927L);
        MXRStationSlot latinslots = new MXRStationSlot("Latin", stationIds3);
        limitSlotToMaxStationsPerSlot(latinslots, maxStationsPerSlot);
        slots.add(latinslots);


        return slots;
    }

    /**
     * Fills a TastesResult with fixed ids in three places: station artist adds, user artist fans
     * and user track fans.
     */
    private TastesResult getMockTastesResult(){
        TastesResult result = new TastesResult();

        // Relies on the new TastesResult already holding non-null nested lists, since the ids are
        // added straight into them.
        result.station_tastes.artist_ids.add.add(1640L);
        result.station_tastes.artist_ids.add.add(1641L);
        result.station_tastes.artist_ids.add.add(1496684L);
        result.station_tastes.artist_ids.add.add(200923L);

        result.user_tastes.artist_ids.fan.add(762650L);
        result.user_tastes.artist_ids.fan.add(455765L);
        result.user_tastes.artist_ids.fan.add(40139L);
        result.user_tastes.artist_ids.fan.add(42876L);

        result.user_tastes.track_ids.fan.add(1009392410L);
        result.user_tastes.track_ids.fan.add(1009894893L);
        result.user_tastes.track_ids.fan.add(1000576601L);
        result.user_tastes.track_ids.fan.add(1000576599L);
        result.user_tastes.track_ids.fan.add(1000452993L);
        result.user_tastes.track_ids.fan.add(1000452994L);

        return result;
    }

    /**
     * Trims the slot in place, keeping only the first maxStationsPerSlot ids in their original
     * order; slots already at or under the limit keep their list.
     */
    private void limitSlotToMaxStationsPerSlot(MXRStationSlot currentSlot, int
        maxStationsPerSlot){
        if (currentSlot.station_ids.size() > maxStationsPerSlot){
            ArrayList<Long> originalStationIds = currentSlot.station_ids;
            // A new list replaces the old one instead of removing items, so any other reference to
            // the original list still sees every id.
            currentSlot.station_ids = new ArrayList<>();
            // For a slot of 7 ids and a limit of 3, this copies the ids at indexes 0, 1 and 2; a
            // limit of 0 leaves an empty list.
            for (int i = 0; i < maxStationsPerSlot; ++i){
                currentSlot.station_ids.add(originalStationIds.get(i));
            }
        }
    }
}
