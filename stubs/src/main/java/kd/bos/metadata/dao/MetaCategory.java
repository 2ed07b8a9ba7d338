// Stand-in for the platform's metadata category, written for this project's callers; not the platform itself.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
