/*
 * Holds one catalog entry from the "p" or "px" source, checking its identity fields when it is
 * built and turning null text fields into empty strings. stableId joins the key, type and ids into
 * the value used to look up ranking order and to merge entries across sources.
 */
package com.belrotra.currytv.vod;

public final class VodItem {
    public final String source, catalogKey, type, id, title, categoryId, category, poster, extension, year, plot, cast, genre, rating, seriesId, seriesTitle; public final int season, episode; public final long durationSeconds;
    public VodItem(String source, String catalogKey, String type, String id, String title, String categoryId) { this(source,catalogKey,type,id,title,categoryId,"","","","","","","","","","",0,0,0L);
    }
    public VodItem(String source,String catalogKey,String type,String id,String title,String categoryId,String category,String poster,String extension,String year,String plot,String cast,String genre,String rating,String seriesId,String seriesTitle,int season,int episode,long durationSeconds){
        // Ids are 1 to 12 digits with no leading zero, so "0" and "007" are rejected; catalogKey
        // allows letters, digits, underscore, colon and hyphen, up to 160 characters.
        if(!"p".equals(source)&&!"px".equals(source)||catalogKey==null||!catalogKey.matches("[A-Za-z0-9_:-]{1,160}")||(!"vod".equals(type)&&!"series".equals(type)&&!"episode".equals(type))||id==null||!id.matches("[1-9][0-9]{0,11}"))throw new IllegalArgumentException("Invalid catalog identity");
        // Only episodes need a parent series id; for other types a null seriesId becomes "".
        if("episode".equals(type)&&(seriesId==null||!seriesId.matches("[1-9][0-9]{0,11}")))throw new IllegalArgumentException("Episode parent required");
        this.source=source; this.catalogKey=catalogKey; this.type=type; this.id=id; this.title=text(title); this.categoryId=text(categoryId); this.category=text(category); this.poster=text(poster); this.extension=text(extension); this.year=text(year);
        this.plot=text(plot); this.cast=text(cast); this.genre=text(genre); this.rating=text(rating); this.seriesId=text(seriesId); this.seriesTitle=text(seriesTitle); this.season=season; this.episode=episode; this.durationSeconds=durationSeconds;
    }
    private static String text(String value){ return value == null ? "" : value; }
    /**
     * The season string is stored as categoryId, and number is stored as season.
     */
    public static VodItem episode(String source,String catalogKey,String id,String title,String season,String seriesId,int number,int episode){ return new VodItem(source,catalogKey,"episode",id,title,season,"","","","","","","","",seriesId,"",number,episode,0L); }
    /**
     * Episode 7 of series 42 under key "k1" gives "k1/episode/42/7"; other types leave out the
     * series part, as in "k1/vod/7".
     */
    public String stableId(){ return catalogKey + "/" + type + "/" + ("episode".equals(type) ? seriesId + "/" : "") + id; } @Override public String toString(){ return title; }
}
