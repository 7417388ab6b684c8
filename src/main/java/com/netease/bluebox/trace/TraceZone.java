/*
 * Names a zone and keeps a list of game id and tag pairs shown in it, written to JSON by Jackson
 * under gametaglist with null fields left out. The list starts null and is created on the first
 * add from a single game or from a list response. clearList empties the list in place, and copy
 * gives a new list holding the same item objects.
 */
package com.netease.bluebox.trace;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.data.Game;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class TraceZone implements Serializable {

    @JsonProperty("name")
    public String name;

    @JsonProperty("gametaglist")
    public List<TraceGameInfo> gamelist;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TraceGameInfo implements Serializable {
        @JsonProperty("id")
        public Integer id;

        @JsonProperty("tag")
        public Integer tag;
    }

    @JsonIgnore
    @Override
    public String toString() {
        String s;
        try {
            s = ApiService.getInstance().mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            s = "error";
        }
        return s;
    }

    @JsonIgnore
    public TraceZone copy() {
        TraceZone t = new TraceZone();
        t.name = name;
        if (gamelist != null) {
            t.gamelist = new ArrayList<>();
            for (TraceGameInfo item : gamelist) {
                // Items are shared, not duplicated, so a change to an item's fields shows in both
                // zones.
                t.gamelist.add(item);
            }
        }
        return t;
    }

    @JsonIgnore
    public static TraceZone createWithName(String name) {
        TraceZone t = new TraceZone();
        t.name = name;
        return t;
    }

    @JsonIgnore
    public void clearList() {
        if (gamelist != null) {
            gamelist.clear();
        }
    }

    @JsonIgnore
    public void addfromListResponse(ListResponse<Game> lr) {
        // Without the response, its meta or its data there is no tag or game to record, so the
        // call does nothing.
        if (lr == null || lr.meta == null || lr.data == null) {
            return;
        }
        if (gamelist == null) {
            gamelist = new ArrayList<>();
        }
        for (Game game : lr.data) {
            TraceGameInfo item = new TraceGameInfo();
            item.id = game.id;
            // All games from one response get the same tag, taken from its meta.
            item.tag = lr.meta.tag;
            gamelist.add(item);
        }
    }

    @JsonIgnore
    public void addfromGame(Game game, int tag) {
        if (game == null) {
            return;
        }
        if (gamelist == null) {
            gamelist = new ArrayList<>();
        }
        TraceGameInfo item = new TraceGameInfo();
        item.id = game.id;
        item.tag = tag;
        // Entries are appended without a duplicate check, so adding the same game twice records it
        // twice.
        gamelist.add(item);
    }

}
