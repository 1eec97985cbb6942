/*
 * Pairs an activity's display name with its package name.
 */
package slide.carFrenzy;

class MyActivity {
    public String Name, PackageName;

    public MyActivity(String name_, String packageName_) {
        Name = name_;
        PackageName = packageName_;
    }
}
