// Stand-in for the platform's form plug-in contract, written for this project's callers; not the platform itself.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
