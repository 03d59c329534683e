/* libnativelib: the crash and memory tools that CapitalGamesActivity declares as native. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* Ends the process with a segmentation fault, as a native crash would. */
JNIEXPORT void JNICALL
Java_com_ea_games_capitalgames_CapitalGamesActivity_doSegfault(JNIEnv *env, jclass clazz)
{
    volatile int *address = NULL;
    *address = 1;
}

/* The wasted blocks, chained through their first bytes, so that they stay allocated and written. */
static void *wasted_blocks;

/* Allocates megaBytes of memory and never frees it. The pages are written so they count as resident. */
JNIEXPORT void JNICALL
Java_com_ea_games_capitalgames_CapitalGamesActivity_wasteMemory(JNIEnv *env, jclass clazz, jint megaBytes)
{
    size_t size = (size_t) megaBytes * 1024 * 1024;
    char *block = malloc(size);
    if (block != NULL) {
        memset(block, 1, size);
        *(void **) block = wasted_blocks;
        wasted_blocks = block;
    }
}
