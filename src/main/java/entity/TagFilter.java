package entity;

/** Selects the tags that a read answers for; passed through to parseResponse. */
public class TagFilter {
}
