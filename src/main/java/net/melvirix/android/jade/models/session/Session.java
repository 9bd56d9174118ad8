/*
 * Record of one play session. It holds ids for the site, experience, track and device, player
 * name, email and picture, start, end and update times, score totals, location, locale and a tos
 * list, plus nested device metadata. people starts at 1 and report at true. Every other field
 * keeps its Java default (null, false or 0) until it is set.
 */
package net.melvirix.android.jade.models.session;

import java.util.ArrayList;
import java.util.Date;

import net.melvirix.android.jade.models.Location;

public class Session {

    public String id;
    public String system;
    public String siteId;
    public String experienceId;
    public String trackId;
    public String deviceId;
    /**
     * Null until set, because the constructor does not create a MetaData instance.
     */
    public MetaData metadata;
    public String name;
    public String email;
    public String picture;
    public boolean test;
    public Date creationTime;
    public Date endTime;
    public int score;
    public int maxScore;
    public int checkedPoints;
    public Location location;
    public String applicationPackage;
    public String locale;
    public int people = 1;
    public boolean report = true;
    public Date updateTime;
    public ArrayList<String> tos;

    public Session() {
        // The only value the constructor sets, so every new Session reports "android" as its
        // system.
        system = "android";
    }

    /**
     * A static nested class, so it can be built without a Session. memory is a long, so values
     * larger than the int range fit.
     */
    public static class MetaData {
        public boolean locked;
        public String deviceName;
        public String build;
        public String manufacturer;
        public String deviceModel;
        public String deviceBrand;
        public String deviceBoard;
        public long memory;
        public String systemVersion;
    }
}
