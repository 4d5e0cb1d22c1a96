package fr.synonia.nrj.models.events;

/** A new stream title was read from the stream (ICY): the playlist is to be fetched. */
public class IcyMetadataFoundEvent {}
