/*
 * Keeps an ordered list of cut and crop segments over a timeline of totalLength milliseconds and
 * maps positions through them. Each add stores the given range plus a mapped range computed
 * through all earlier segments. isKept and nextKeptPosition test against the mapped ranges, while
 * getLength and toSourcePosition use the stored ranges.
 */
package audio.convert;

import com.sollatra.voicerecorder.model.Pin;

import java.util.ArrayList;
import java.util.List;

public class EditList {

    private List<Segment> segments = new ArrayList<Segment>();
    private final int totalLength;

    public EditList(int length) {
        totalLength = length;
    }

    /**
     * Undoes one segment: a crop adds its start, and a cut adds its length only to positions past
     * its start. With cut 1000–3000, 2000 becomes 4000 while 1000 stays.
     */
    private int shiftToEdited(Segment segment, int pos) {
        if (segment.type == SegmentType.CROP)
            return pos + segment.start;

        // If position is before cut, don't shift it
        if (segment.start >= pos)
            return pos;

        // Positions after the cut start are shifted by the cut length
        return pos + (segment.end - segment.start);
    }

    /**
     * Inverse of shiftToEdited for one segment; a position exactly at a cut start is left
     * unshifted.
     */
    private int shiftToSource(Segment segment, int pos) {
        if (segment.type == SegmentType.CROP)
            return pos - segment.start;

        // Positions after the cut start are shifted back by the cut length
        if (segment.start < pos)
            return pos - (segment.end - segment.start);

        return pos;
    }

    /**
     * Returns -1 once pos maps at or past the edited length. Otherwise it moves a position before
     * a crop to that crop's start, or one inside a cut to that cut's end, and the last matching
     * segment decides.
     */
    public int nextKeptPosition(int pos) {
        int total = toSourcePosition(pos);
        if (total >= getLength()) {
            // end of file has been reached, no need to scan further
            return -1;
        }

        int result = pos;
        for (Segment segment : segments) {
            if (segment.type == SegmentType.CROP) {
                if (pos < segment.mappedStart)
                    result = segment.mappedStart;
            } else {
                if (segment.mappedStart <= pos && pos < segment.mappedEnd)
                    result = segment.mappedEnd;
            }
        }

        return result;
    }

    /**
     * Mapped bounds are computed against the segments already present, so the order of adds
     * matters, and removing the newest segment leaves the older mapped ranges unchanged.
     */
    public void addCrop(int startMs, int endMs) {
        int startMapped = toEditedPosition(startMs);
        int endMapped = toEditedPosition(endMs);
        segments.add(new Segment(SegmentType.CROP, startMs, endMs, startMapped, endMapped));
    }

    public void addCut(int start, int end) {
        // Adding cut 2000–2500 after cut 1000–3000 stores the mapped range 4000–4500.
        int startMapped = toEditedPosition(start);
        int endMapped = toEditedPosition(end);
        segments.add(new Segment(SegmentType.CUT, start, end, startMapped, endMapped));
    }

    public int getLength() {
        int length = totalLength;
        for (Segment action : segments) {
            switch (action.type) {
            case CUT:
                length -= action.end - action.start;
                break;

            // Length becomes end − start: with 10000 and crop 2000–5000, 10000 − (2000 + 5000)
            // leaves 3000.
            case CROP:
                // a crop leaves only its own range
                length -= action.start + (length - action.end);
                break;
            }
        }

        return length;
    }

    public int toEditedPosition(int sourcePosition) {
        int result = sourcePosition;
        // Walks from newest to oldest, so the shift of each earlier segment is applied last.
        for (int i = segments.size() - 1; i >= 0; i--) {
            Segment s = segments.get(i);
            result = shiftToEdited(s, result);
        }
        return result;
    }

    public int toSourcePosition(int editedPosition) {
        int result = editedPosition;
        // The inverse of toEditedPosition: segments are applied from oldest to newest.
        for (int i = 0; i < segments.size(); i++) {
            Segment s = segments.get(i);
            result = shiftToSource(s, result);
        }
        return result;
    }

    /**
     * A crop keeps only its inclusive mapped range; a cut drops positions strictly inside its
     * mapped range, so both its bounds stay kept.
     */
    public boolean isKept(int sourcePosition) {
        for (Segment segment : segments) {
            if (segment.type == SegmentType.CROP) {
                if (sourcePosition < segment.mappedStart || sourcePosition > segment.mappedEnd)
                    return false;
            } else {
                if (segment.mappedStart < sourcePosition && sourcePosition < segment.mappedEnd)
                    return false;
            }
        }
        return true;
    }

    public ArrayList<Pin> remapPins(List<Pin> pins) {
        ArrayList<Pin> remapped = new ArrayList<Pin>();
        for (Pin pin : pins) {
            // Pin times are in seconds; they are tested in milliseconds and converted back to
            // seconds after mapping.
            if (isKept((int)(pin.getTime() * 1000)))
                remapped.add(new Pin(toSourcePosition((int)(pin.getTime() * 1000)) / 1000f));
        }
        return remapped;
    }

    public boolean hasSegments() {
        return segments.size() > 0;
    }

    /**
     * Returns the live list, so changes made by callers alter this edit list.
     */
    public List<Segment> getSegments() {
        return segments;
    }

    /**
     * Throws IndexOutOfBoundsException when no segment exists.
     */
    public void removeLastSegment() {
        segments.remove(segments.size() - 1);
    }

    public enum SegmentType {
        CROP, CUT
    }

    public class Segment {
        public Segment(SegmentType type, int start, int end, int mappedStart, int mappedEnd) {
            this.type = type;
            this.start = start;
            this.mappedStart = mappedStart;
            this.mappedEnd = mappedEnd;
            this.end = end;
        }

        public int start;
        private int mappedStart;
        private int mappedEnd;
        public int end;
        public SegmentType type;
    }
}
