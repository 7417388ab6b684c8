/*
 * Jackson model of a search suggestion response: tag objects plus term lists for games, users,
 * groups and recommended games. getSearchTerms flattens the first four into one ordered list of
 * strings.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.netease.bluebox.data.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * Unknown JSON fields are skipped on read, and null fields are left out when written.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SuggestResult {
    
    /**
     * The three term classes share one shape, a single term string, but stay separate types, one
     * per list.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserTerm {
        
        @JsonProperty("term")
        public String term;
    }
    
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GameTerm {
        
        @JsonProperty("term")
        public String term;
    }
    
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GroupTerm {
        
        @JsonProperty("term")
        public String term;
    }
    
    /**
     * Every list starts empty, so a key missing from the JSON leaves an empty list; an explicit
     * null would replace it.
     */
    @JsonProperty("tags")
    public List<Tag> tags = new ArrayList<>();
    
    @JsonProperty("games")
    public List<GameTerm> games = new ArrayList<>();
    
    @JsonProperty("users")
    public List<UserTerm> users = new ArrayList<>();
    
    @JsonProperty("groups")
    public List<GroupTerm> groups = new ArrayList<>();
    
    /**
     * Recommended games are not included in getSearchTerms.
     */
    @JsonProperty("recs")
    public List<GameTerm> recommendedGames = new ArrayList<>();
    
    /**
     * Tags come first and may repeat each other; game, user and group terms are added only if not
     * yet present. The contains check makes this quadratic in the number of terms.
     */
    public List<String> getSearchTerms() {
        // For example, tags [a, a], games [a, b] and users [b, c] give [a, a, b, c].
        List<String> terms = new ArrayList<>();
        for (Tag tag : tags) {
            terms.add(tag.tag);
        }
        for (GameTerm term : games) {
            if (!terms.contains(term.term)) {
                terms.add(term.term);
            }
        }
        for (UserTerm term : users) {
            if (!terms.contains(term.term)) {
                terms.add(term.term);
            }
        }
        for (GroupTerm term : groups) {
            if (!terms.contains(term.term)) {
                terms.add(term.term);
            }
        }
        return terms;
    }
}
