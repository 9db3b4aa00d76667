// Stand-in of the loader's FMLLoader: holds what discovery found.
package net.neoforged.fml.loading;

public final class FMLLoader {
    private static volatile LoadingModList loadingModList;

    private FMLLoader() {
    }

    public static LoadingModList getLoadingModList() {
        return loadingModList;
    }

    public static void setLoadingModList(LoadingModList list) {
        loadingModList = list;
    }
}
