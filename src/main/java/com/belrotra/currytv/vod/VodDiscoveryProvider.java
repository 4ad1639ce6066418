/*
 * Builds one page of library results for a single discovery kind by merging two ranked catalog
 * feeds, sources "p" and "px". search turns an optional cursor into a start position for each feed
 * and a direction. A Search then walks both feeds together: each Feed loads repository pages on
 * demand and skips disallowed items, and run interleaves the heads by rank. If the request is
 * canceled or no longer current, nothing is delivered; otherwise one section with cursors and a
 * status goes to the consumer.
 */
package com.belrotra.currytv.vod;

import com.belrotra.currytv.discovery.DiscoveryKind;
import com.belrotra.currytv.discovery.DiscoveryProvider;
import com.belrotra.currytv.discovery.DiscoveryRequest;
import com.belrotra.currytv.discovery.DiscoveryResult;
import com.belrotra.currytv.discovery.DiscoverySection;
import com.belrotra.currytv.discovery.DiscoveryTarget;
import com.belrotra.currytv.discovery.SectionStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class VodDiscoveryProvider implements DiscoveryProvider {
    public interface Access { boolean current(DiscoveryRequest r); boolean sourceEnabled(String s); }
    /**
     * Positions count items, not pages, so the cap is 36 × 10,000 = 360,000, below the 999,999
     * that the six-digit cursor pattern would accept.
     */
    private static final int PAGE_SIZE = 36, MAX_POSITION = PAGE_SIZE * 10_000;
    private final VodRepository repository; private final DiscoveryKind kind; private final Access access;
    public VodDiscoveryProvider(VodRepository repository, DiscoveryKind kind, Access access) { this.repository=repository; this.kind=kind; this.access=access; }
    @Override public DiscoveryKind kind() { return kind; }
    @Override public void search(DiscoveryRequest request, String from, BooleanSupplier canceled, Consumer<DiscoverySection> out) {
        // A cursor such as "vod2:40:12:f" holds the item position in the p feed, the position in
        // the px feed, and f for forward or b for backward; a null cursor starts both feeds at 0
        // going forward.
        if (from != null && !from.matches("vod2:(0|[1-9][0-9]{0,5}):(0|[1-9][0-9]{0,5}):[fb]"))
            throw new IllegalArgumentException("Invalid library page");
        String[] parts = from == null ? null : from.split(":");
        int initialP = parts == null ? 0 : Integer.parseInt(parts[1]);
        int initialPx = parts == null ? 0 : Integer.parseInt(parts[2]);
        boolean reverse = parts != null && "b".equals(parts[3]);
        if (initialP > MAX_POSITION || initialPx > MAX_POSITION) throw new IllegalArgumentException("Invalid library page");
        try {
            // current() throws CancellationException when the search is canceled or the request is
            // no longer current, so catching it here means the consumer receives no section.
            new Search(request,canceled,initialP,initialPx,reverse).run(out);
        } catch (SecurityException | CancellationException expected) {
            /* the search was stopped; nothing is delivered */
        }
    }
    private static String cursor(int p, int px, boolean reverse) { return "vod2:" + p + ':' + px + ':' + (reverse ? 'b' : 'f'); }
    private final class Search {
        /**
         * Both feeds share these: failed marks a page load error, stale marks a page served from
         * saved data, and successful counts the feeds that loaded at least one page.
         */
        boolean failed, stale; int successful;
        final DiscoveryRequest request; final BooleanSupplier canceled; final boolean reverse; final int initialP, initialPx;
        final Feed p, px;
        final Comparator<Head> order = (left,right)->{ int byOrder=left.order.compareTo(right.order); return byOrder==0?left.item.stableId().compareTo(right.item.stableId()):byOrder; };
        Search(DiscoveryRequest request, BooleanSupplier canceled, int initialP, int initialPx, boolean reverse){ this.request=request; this.canceled=canceled; this.reverse=reverse; this.initialP=initialP; this.initialPx=initialPx; p=new Feed("p",initialP); px=new Feed("px",initialPx); }
        void current(){ if(canceled.getAsBoolean()||!access.current(request)) throw new CancellationException(); }
        void run(Consumer<DiscoverySection> out){
            current(); List<DiscoveryResult> shown=new ArrayList<>();
            while(shown.size()<PAGE_SIZE){ Head headP=p.peek(), headPx=px.peek(); if(headP==null&&headPx==null) break;
                // Merge the two ranked feeds, taking the earlier head in the current direction.
                Head next=headP==null?headPx:(headPx==null?headP:(order.compare(headP,headPx)*(reverse?-1:1)<=0?headP:headPx));
                VodItem item=next.item; List<DiscoveryTarget> targets=new ArrayList<>();
                // When both heads have the same stable id, the title is shown once with a target
                // for each source, and both feeds step past it.
                if(headP!=null && headP.item.stableId().equals(item.stableId())){ targets.add(DiscoveryTarget.vod("p",kind,headP.item.id)); p.advance(); }
                if(headPx!=null && headPx.item.stableId().equals(item.stableId())){ targets.add(DiscoveryTarget.vod("px",kind,headPx.item.id)); px.advance(); }
                shown.add(new DiscoveryResult(item.stableId(),item.title,item.year+(item.category.isEmpty()?"":" · "+item.category),"",kind,next.order.rank,targets));
            }
            // A backward walk collects titles from the end of the page toward its start, so the
            // list is reversed to show them in ranked order.
            current(); if(reverse) Collections.reverse(shown);
            // Going forward, the page runs from the initial positions to where the feeds stopped;
            // going backward it runs the other way, so the roles of the two ends swap.
            int prevP=reverse?p.position:initialP, prevPx=reverse?px.position:initialPx, nextP=reverse?initialP:p.position, nextPx=reverse?initialPx:px.position;
            // prev is null when both positions are 0. Going backward, next returns to the initial
            // positions; going forward, next is null once neither feed has items left.
            String prev=prevP<=0&&prevPx<=0?null:cursor(prevP,prevPx,true), next=reverse?(initialP<=0&&initialPx<=0?null:cursor(nextP,nextPx,false)):(!p.hasForward()&&!px.hasForward()?null:cursor(nextP,nextPx,false));
            // A feed counts as successful after its first page loads, so with no successes the
            // section is ERROR if a load failed and UNAVAILABLE if no source was selected or
            // enabled.
            SectionStatus status=successful==0?(failed?SectionStatus.ERROR:SectionStatus.UNAVAILABLE):(failed||stale?SectionStatus.STALE:(shown.isEmpty()?SectionStatus.EMPTY:SectionStatus.READY));
            out.accept(new DiscoverySection(kind,status,shown,prev,next,"Selected P / PX libraries",successful==0?(failed?"Library search is unavailable. Check the connection and Retry.":"Choose an active P or PX source in Settings to open the library."):(failed?"One library could not be reached. Showing available titles.":(stale?"Showing saved library titles.":"")),-1));
        }
        final class Feed { final String source; int position; VodPage page; int loadedNumber; int total=-1; boolean unavailable, counted;
            Feed(String source,int position){ this.source=source; this.position=position; unavailable=!request.sources.contains(source)||!access.sourceEnabled(source); }
            Head peek(){ for(;;){ if(unavailable) return null; current();
                // Going backward, the item just before position is read: position 36 gives offset
                // 35, page 1, index 35. Going forward, position 40 gives offset 40, page 2, index
                // 4.
                if(reverse&&position==0||!reverse&&position>=MAX_POSITION) return null; int offset=reverse?position-1:position, pageNo=offset/PAGE_SIZE+1;
                // A page is reloaded only when the needed page number changes. A load error, or a
                // page with a different ordering version, marks the feed failed and unavailable
                // and ends it without throwing.
                if(page==null||loadedNumber!=pageNo){ try{ page=repository.catalog(source,kind==DiscoveryKind.MOVIE?"vod":"series",request.query,"",pageNo); current(); if(!VodPage.SEARCH_ORDER.equals(page.orderingVersion)) throw new IOException("Library search ordering unavailable"); loadedNumber=pageNo; total=page.total; stale|=page.stale; if(!counted){ successful++; counted=true; } } catch(IOException expected){ failed=true; unavailable=true; return null; } }
                int index=offset%PAGE_SIZE; if(offset>=total||index>=page.items.size()) return null; VodItem item=page.items.get(index); VodPage.Order itemOrder=page.order.get(item.stableId());
                if(itemOrder==null) throw new IllegalStateException("Missing checked library order");
                // Items the repository rejects are stepped over in the current direction, and the
                // loop reads the next one.
                if(repository.allowed(item)) return new Head(item,itemOrder); advance(); }
            }
            void advance(){ position += reverse ? -1 : 1; } boolean hasForward(){ return !unavailable && position < total && position < MAX_POSITION; }
        }
        final class Head { final VodItem item; final VodPage.Order order; Head(VodItem item,VodPage.Order order){ this.item=item; this.order=order; } }
    }
}
