/*
 * Stand-in for the app's JNI library on nodejs-mobile (libVelaGen), for a desktop JVM:
 * startNodeWithArguments runs this machine's node with the given arguments, waits for it like
 * node::Start does on the phone, and returns its exit code boxed, as the Kotlin Int? wants.
 * node is killed when the JVM that started it ends.
 */
#include <jni.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/prctl.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT jobject JNICALL
Java_com_example_VelaGen_MainActivity_startNodeWithArguments(JNIEnv *env, jobject self, jobjectArray arguments) {
    jsize count = (*env)->GetArrayLength(env, arguments);
    char **argv = calloc(count + 1, sizeof(char *));
    for (jsize i = 0; i < count; i++) {
        jstring argument = (*env)->GetObjectArrayElement(env, arguments, i);
        const char *chars = (*env)->GetStringUTFChars(env, argument, NULL);
        argv[i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, argument, chars);
    }
    pid_t parent = getpid();
    pid_t pid = fork();
    if (pid == 0) {
        prctl(PR_SET_PDEATHSIG, SIGKILL);
        if (getppid() != parent) _exit(1);
        execvp(argv[0], argv);
        _exit(127);
    }
    int status = 0;
    if (pid > 0) waitpid(pid, &status, 0);
    for (jsize i = 0; i < count; i++) free(argv[i]);
    free(argv);
    int code = pid < 0 ? -1 : WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;");
    return (*env)->CallStaticObjectMethod(env, integer, valueOf, code);
}
