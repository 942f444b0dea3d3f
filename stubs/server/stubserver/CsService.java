/*
 * Stand-in for the SDK's customer-service server, for local runs and tests: robot prologue, FAQ by id,
 * poll configs (stubs/data/cs.json) and the user's problem (in memory).
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static stubserver.SdkServer.*;

final class CsService {

    private static final class Problem {
        long id;
        String openid, content, reply = "";
        int state; // 0 waiting, 1 replied, 2 closed
    }

    private final SdkServer server;
    private final JsonObject cs;
    private final List<Problem> problems = new ArrayList<>();

    CsService(SdkServer server, JsonObject cs) {
        this.server = server;
        this.cs = cs;
    }

    private AccountService.Account user(Req r) {
        return server.accounts.byToken(r.str("token"));
    }

    JsonObject prologue(Req r) {
        if (user(r) == null) return AccountService.tokenInvalid();
        JsonObject d = new JsonObject();
        d.add("content", cs.getAsJsonArray("prologue").deepCopy());
        return ok(d);
    }

    JsonObject faq(Req r) {
        if (user(r) == null) return AccountService.tokenInvalid();
        for (JsonElement f : cs.getAsJsonArray("faq")) {
            if (f.getAsJsonObject().get("id").getAsString().equals(r.str("id"))) return ok(f.deepCopy());
        }
        return fail(NOT_FOUND, "该问题不存在");
    }

    JsonObject configs(Req r) {
        if (user(r) == null) return AccountService.tokenInvalid();
        JsonObject d = new JsonObject();
        d.add("interval", cs.getAsJsonArray("interval").deepCopy());
        return ok(d);
    }

    /** The user's latest problem. */
    JsonObject problemQuery(Req r) {
        AccountService.Account a = user(r);
        if (a == null) return AccountService.tokenInvalid();
        JsonObject d = new JsonObject();
        Problem p = null;
        for (Problem x : problems) if (x.openid.equals(a.openid)) p = x;
        d.addProperty("has_problem", p != null);
        if (p != null) {
            d.addProperty("id", p.id);
            d.addProperty("content", p.content);
            d.addProperty("state", p.state);
            d.addProperty("reply", p.reply);
        }
        return ok(d);
    }

    /***************************** test accessors *****************************/

    long addProblem(String openid, String content) {
        Problem p = new Problem();
        p.id = problems.size() + 1;
        p.openid = openid;
        p.content = content;
        problems.add(p);
        return p.id;
    }

    void updateProblem(long id, int state, String reply) {
        Problem p = problems.get((int) id - 1);
        p.state = state;
        p.reply = reply == null ? "" : reply;
    }
}
