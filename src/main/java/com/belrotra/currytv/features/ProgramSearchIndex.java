/*
 * Builds an SQLite full-text index over a catalog snapshot's programs and returns pages of
 * matching airings that have not yet ended. ensure() fills the tables in one transaction:
 * deduplicated title/description documents, two fts4 term tables and one airing row per program.
 * The last step of that transaction records the counts in the complete table. A persistent
 * instance whose file already holds that row reuses it instead of rebuilding. search() first fills
 * the temp allowed table from a channel predicate, then ranks and pages the joined rows. Every
 * public entry point except snapshot() refuses to run on the main thread.
 */
package com.belrotra.currytv.features;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Looper;
import android.os.SystemClock;

import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.discovery.QueryText;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.Program;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

public final class ProgramSearchIndex implements AutoCloseable {
    public static final int PAGE_SIZE = 40;
    /**
     * Static set shared by all instances: constructors add their file and close() removes it.
     * open() deletes only the temporary program-search files absent from this set.
     */
    private static final Set<File> ACTIVE = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private final File file;
    private final boolean persistent;
    private final SearchDiagnostics diagnostics;
    private SQLiteDatabase db;
    /**
     * Snapshot last built or reopened; null until then, and search() throws while it is null.
     */
    private CatalogRepository.Snapshot current;
    /**
     * When true, search() rebuilds each Program from stored columns instead of indexing into
     * current by route and ordinal. When true, ensure() also does not take its same-snapshot
     * shortcut.
     */
    private boolean restoredContent;
    private long rows, distinctDocs, textChars;

    public ProgramSearchIndex(Context context) {
        this(context, SearchDiagnostics.NONE);
    }

    public ProgramSearchIndex(Context context, SearchDiagnostics diagnostics) {
        this.diagnostics = diagnostics == null ? SearchDiagnostics.NONE : diagnostics;
        // The random name gives each temporary instance its own file, which close() deletes.
        persistent = false; file = new File(context.getCacheDir(), "program-search-" + UUID.randomUUID() + ".db"); ACTIVE.add(file);
    }

    public ProgramSearchIndex(Context context, String identity, SearchDiagnostics diagnostics) {
        // Only exactly 64 lowercase hex characters are accepted, so the persistent file name
        // always has a fixed shape.
        if (identity == null || !identity.matches("[a-f0-9]{64}"))
            throw new IllegalArgumentException("Invalid guide fingerprint");
        this.diagnostics = diagnostics == null ? SearchDiagnostics.NONE : diagnostics;
        persistent = true; file = new File(context.getCacheDir(), "guide-discovery-v3-" + identity + ".db");
        ACTIVE.add(file);
    }

    private void open() {
        // Returns early once a connection exists, so the stale sweep and the schema setup run once
        // per connection.
        worker(); if (db != null) return; long started = tick();
        // Remove temporary indexes left behind by instances that are no longer open.
        File[] stale = file.getParentFile().listFiles((dir,name)->name.startsWith("program-search-")&&name.endsWith(".db"));
        if (stale != null) for (File old : stale) if (!ACTIVE.contains(old)) SQLiteDatabase.deleteDatabase(old);
        db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("PRAGMA temp_store=FILE");
        // UNIQUE(title,description) is what lets INSERT OR IGNORE in ensure() collapse repeated
        // programs into one document.
        db.execSQL("CREATE TABLE IF NOT EXISTS docs(id INTEGER PRIMARY KEY,title TEXT,description TEXT,titlekey TEXT,UNIQUE(title,description))");
        db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS terms USING fts4(words,tokenize=unicode61)");
        db.execSQL("CREATE TABLE IF NOT EXISTS airings(route INTEGER,ordinal INTEGER,start INTEGER,end INTEGER,doc INTEGER,episode TEXT,new_state INTEGER,source TEXT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS airing_order ON airings(start,route,ordinal)");
        db.execSQL("CREATE INDEX IF NOT EXISTS airing_doc ON airings(doc)");
        db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS title_terms USING fts4(words,tokenize=unicode61)");
        // Holds one row, written last inside the build transaction, so its presence marks a
        // committed, finished build.
        db.execSQL("CREATE TABLE IF NOT EXISTS complete(rows INTEGER,documents INTEGER,characters INTEGER)");
        // TEMP tables live only for this connection, which is why this runs only when the
        // connection is first opened.
        db.execSQL("CREATE TEMP TABLE allowed(route INTEGER PRIMARY KEY,source TEXT)");
        stage("open", started, 0, 0, 0);
    }
    public CatalogRepository.Snapshot snapshot(){return current;}
    /**
     * Returns false when complete has no row, meaning a new file or a rolled-back build. Otherwise
     * it adopts the given snapshot and restores the counts from that row.
     */
    public boolean reopen(CatalogRepository.Snapshot active){worker();open();try(Cursor counts=db.rawQuery("SELECT rows,documents,characters FROM complete",null)){if(!counts.moveToFirst())return false;current=active;rows=counts.getLong(0);distinctDocs=counts.getLong(1);textChars=counts.getLong(2);restoredContent=true;}return true;}

    public void ensure(CatalogRepository.Snapshot snapshot, BooleanSupplier canceled) {
        worker(); long started = tick();
        try {
            check(canceled);
            // Compares snapshot identity (==), so only the very same object skips rebuilding.
            if (current == snapshot && !restoredContent) return;
            open();
            // On reuse, restoredContent is cleared, so later searches read programs from the
            // snapshot list by route and ordinal.
            if (persistent && reopen(snapshot)) { restoredContent = false; stage("reuse", started, rows, distinctDocs, textChars); return; }
            long built = tick(); long n = 0; long docs = 0, text = 0; boolean ok = false;
            db.beginTransaction();
            try (SQLiteStatement insertDoc=db.compileStatement("INSERT OR IGNORE INTO docs(title,description,titlekey) VALUES(?,?,?)");
                 SQLiteStatement findDoc=db.compileStatement("SELECT id FROM docs WHERE title=? AND description=?");
                 SQLiteStatement insertTitleTerm=db.compileStatement("INSERT INTO title_terms(docid,words) VALUES(?,?)");
                 SQLiteStatement insertTerm=db.compileStatement("INSERT INTO terms(docid,words) VALUES(?,?)");
                 SQLiteStatement insertAiring=db.compileStatement("INSERT INTO airings(route,ordinal,start,end,doc,episode,new_state,source) VALUES(?,?,?,?,?,?,?,?)")){
                // Clearing inside the transaction means a cancel or failure rolls back to the
                // previous contents.
                db.execSQL("DELETE FROM airings");db.execSQL("DELETE FROM docs");db.execSQL("DELETE FROM terms");db.execSQL("DELETE FROM title_terms");db.execSQL("DELETE FROM complete");
                // Programs on channels missing from the snapshot are skipped. Within a kept
                // channel, ordinal counts from 0 and matches each program's list index, which
                // search() relies on.
                for(Map.Entry<Integer,List<Program>>entry:snapshot.programs.entrySet()){if(snapshot.channel(entry.getKey())==null)continue;int ordinal=0;for(Program program:entry.getValue()){
                    // Checks cancellation every 64 rows: n equal to 0, 64, 128 and so on.
                    if((n&63)==0)check(canceled);
                    // A negative insert id means the title/description pair is already stored.
                    long doc;insertDoc.bindString(1,program.title);insertDoc.bindString(2,program.description);insertDoc.bindString(3,normalize(program.title));doc=insertDoc.executeInsert();
                    // For a duplicate pair, reuse the existing id. FTS rows and the docs/text
                    // counters are added only for the first occurrence.
                    if(doc<0){findDoc.bindString(1,program.title);findDoc.bindString(2,program.description);doc=findDoc.simpleQueryForLong();}
                    else{insertTitleTerm.bindLong(1,doc);insertTitleTerm.bindString(2,normalize(program.title));insertTitleTerm.executeInsert();
                        insertTerm.bindLong(1,doc);insertTerm.bindString(2,normalize(program.title+" "+program.description));insertTerm.executeInsert();
                        docs++;text+=program.title.length()+program.description.length();}
                    insertAiring.bindLong(1,entry.getKey());insertAiring.bindLong(2,ordinal++);insertAiring.bindLong(3,program.startMs);insertAiring.bindLong(4,program.endMs);insertAiring.bindLong(5,doc);insertAiring.bindString(6,program.episodeId);insertAiring.bindLong(7,program.newState);insertAiring.bindString(8,snapshot.channel(entry.getKey()).source);insertAiring.executeInsert();
                    // Progress is reported every 1000 airing rows, and only when diagnostics are
                    // attached.
                    n++;if(diagnostics!=SearchDiagnostics.NONE&&n%1000==0)stage("progress",built,n,docs,text);}}
                // The complete row comes after the last cancel check, so a cancelled build never
                // leaves it behind.
                check(canceled);db.execSQL("INSERT INTO complete(rows,documents,characters) VALUES(?,?,?)",new Object[]{n,docs,text});db.setTransactionSuccessful();ok=true;
                stage("build",built,n,docs,text);
            }finally{long finished=tick();db.endTransaction();stage(ok?"commit":"rollback",finished,n,docs,text);}
            // The in-memory state changes only after a commit; an exception skips this line and
            // keeps the old values.
            current=snapshot;restoredContent=false;rows=n;distinctDocs=docs;textChars=text;
        } catch (CancellationException e) { canceled("ensure", started); throw e; }
    }

    public Page search(String query, long now, int pageNumber, Predicate<Channel> allow, BooleanSupplier canceled) {
        worker(); long started = tick();
        try {
            check(canceled); if(current==null) throw new IllegalStateException("Guide not indexed");
            // The upper bound keeps the offset, computed as a long (for example page 2 gives 80),
            // in a sane range.
            if(pageNumber<0||pageNumber>1_000_000)throw new IllegalArgumentException("Invalid page");
            stage("query", started, rows, distinctDocs, textChars);
            db.beginTransaction();
            try(SQLiteStatement route=db.compileStatement("INSERT INTO allowed(route,source) VALUES(?,?)")){
                // The allowed table is rebuilt for every search. Airings match only when both
                // route and source equal a permitted channel's.
                db.execSQL("DELETE FROM allowed");for(Channel channel:current.channels){check(canceled);if(allow.test(channel)){route.bindLong(1,channel.id);route.bindString(2,channel.source);route.executeInsert();}}
                db.setTransactionSuccessful();}finally{db.endTransaction();}
            // Rank: exact title, all tokens in title, title term match, then any other match.
            String matched=match(query),inner="SELECT a.route,a.ordinal,d.title,d.description,a.start,a.end,a.episode,a.new_state";ArrayList<String>binds=new ArrayList<>();
            // Rank 0 is an exact normalized title. Rank 1 is when every token appears as a whole
            // word in the space-padded titlekey: query "late news" binds " late " and " news "
            // against " late news tonight ". Binds are appended in the same order as their
            // placeholders.
            if(!matched.isEmpty()){String normalized=QueryText.normalize(QueryText.bounded(query));inner+=",CASE WHEN d.titlekey=? THEN 0 WHEN ";binds.add(normalized);List<String>tokens=QueryText.tokens(query);for(int i=0;i<tokens.size();i++){if(i>0)inner+=" AND ";inner+="instr(' '||d.titlekey||' ',?)>0";binds.add(" "+tokens.get(i)+" ");}
                inner+=" THEN 1 WHEN tm.docid IS NOT NULL THEN 2 ELSE 3 END AS match_rank";}
            inner+=" FROM airings a JOIN allowed v ON v.route=a.route AND v.source=a.source JOIN docs d ON d.id=a.doc ";
            // The LEFT JOIN marks documents whose title alone matches the prefix query, giving
            // rank 2.
            if(!matched.isEmpty()){inner+="JOIN terms ON terms.docid=a.doc LEFT JOIN (SELECT docid FROM title_terms WHERE title_terms MATCH ?) tm ON tm.docid=a.doc ";binds.add(matched);}
            // Only airings ending after now are returned. With an empty match string there is no
            // text filter, and all allowed upcoming airings are listed by start.
            inner+="WHERE a.end>? ";binds.add(Long.toString(now));if(!matched.isEmpty()){inner+="AND terms MATCH ? ";binds.add(matched);}
            // LIMIT 41 fetches one row beyond PAGE_SIZE to learn whether another page exists.
            String sql=inner+"ORDER BY "+(matched.isEmpty()?"":"match_rank,")+"a.start,a.route,a.ordinal LIMIT 41 OFFSET ?";binds.add(Long.toString(pageNumber*(long)PAGE_SIZE));
            // Restored content rebuilds Program from columns. Otherwise the row's route and
            // ordinal index back into the snapshot's program list.
            ArrayList<Hit>hits=new ArrayList<>();try(Cursor c=db.rawQuery(sql,binds.toArray(new String[0]))){while(c.moveToNext()){check(canceled);if(hits.isEmpty())stage("first-row",started,rows,distinctDocs,textChars);Channel ch=current.channel(c.getInt(0));Program p=restoredContent?new Program(ch.id,c.getString(2),c.getString(3),c.getLong(4),c.getLong(5),c.getString(6),c.getInt(7)):current.programsFor(c.getInt(0)).get(c.getInt(1));hits.add(new Hit(ch,p));}}
            // Drops the extra 41st row after using it to set hasMore.
            boolean more=hits.size()>PAGE_SIZE;if(more)hits.remove(PAGE_SIZE);Page result=new Page(hits,more,pageNumber,current,rows);stage("finish",started,rows,distinctDocs,textChars);return result;
        }catch(CancellationException e){canceled("search",started);throw e;}
    }

    public static String normalize(String text) { return QueryText.normalize(text); }
    /**
     * Turns each token into a quoted prefix term joined by spaces, which fts4 treats as AND:
     * tokens late and news give "late*" "news*". It returns empty when there are no tokens.
     */
    private static String match(String query) { StringBuilder out = new StringBuilder(); for (String t : QueryText.tokens(query)) { if (out.length() > 0) out.append(' '); out.append('"').append(t).append("*").append('"'); } return out.toString(); }
    /**
     * Also honours thread interruption. Callers catch the exception to report it and rethrow.
     */
    private static void check(BooleanSupplier canceled) { if (canceled.getAsBoolean() || Thread.currentThread().isInterrupted()) throw new CancellationException(); }
    /**
     * Without diagnostics this returns 0 and skips reading the clock.
     */
    private long tick() { return diagnostics == SearchDiagnostics.NONE ? 0 : SystemClock.elapsedRealtime(); }
    /**
     * Listener exceptions are swallowed, so diagnostics cannot abort indexing or search.
     */
    private void stage(String name, long started, long rows, long docs, long text) { if(diagnostics!=SearchDiagnostics.NONE){try{diagnostics.stage(name,SystemClock.elapsedRealtime()-started,rows,docs,text);}catch(RuntimeException ignored){}}}
    private void canceled(String phase, long started) { if(diagnostics!=SearchDiagnostics.NONE){try{diagnostics.canceled(phase,SystemClock.elapsedRealtime()-started);}catch(RuntimeException ignored){}}}
    private static void worker() { if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("Program indexing must run on a worker"); }

    /**
     * The persistent file is kept for later reopen; only the temporary file is deleted.
     */
    @Override public void close() { worker(); if (db != null) { db.close(); db = null; } if (!persistent) SQLiteDatabase.deleteDatabase(file); ACTIVE.remove(file); }

    public static final class Hit { public final Channel channel; public final Program program; Hit(Channel c,Program p){channel=c;program=p;} }
    /**
     * generation is the snapshot that was current when the page was produced, and guideRows is the
     * airing-row count of that index.
     */
    public static final class Page { public final List<Hit> hits; public final boolean hasMore; public final int page; public final CatalogRepository.Snapshot generation; public final long guideRows; Page(List<Hit> h,boolean more,int p,CatalogRepository.Snapshot g,long rows){hits=Collections.unmodifiableList(h);hasMore=more;page=p;generation=g;guideRows=rows;} }
}
