// Stand-in for Facebook SDK's GraphRequest: answered by the responder a test sets, else offline.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    // Plays the Graph service: the JSON it answers, {"error":{"code":..,"message":..}} for a failure.
    public interface Responder {
        JSONObject respond(String graphPath, HttpMethod httpMethod, Bundle parameters);
    }

    private static Responder responder;

    private final Runnable answer;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        // The token is ignored and nothing goes over the network; whichever responder is set when
        // the posted answer runs supplies the reply.
        answer = () -> callback.onCompleted(
                new GraphResponse(responder == null ? null : responder.respond(graphPath, httpMethod, parameters)));
    }

    public static void setResponder(Responder graphService) {
        responder = graphService;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
