/*
 * Linux side of NativeOperations: inode lookup and recursive folder watching with inotify.
 * Built by the module's pom (exec-maven-plugin runs gcc in process-classes).
 */
#include <dirent.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/inotify.h>
#include <sys/stat.h>
#include <unistd.h>
#include "com_amazon_adrive_nativeclient_NativeOperations.h"

#define WATCH_MASK (IN_CREATE | IN_CLOSE_WRITE | IN_DELETE | IN_MOVED_FROM | IN_MOVED_TO \
		| IN_ATTRIB | IN_DELETE_SELF | IN_MOVE_SELF)

/* watch descriptor -> folder path, for every inotify handle */
struct watch {
	int fd;
	int wd;
	char *path;
};

static struct watch *watches;
static int watchCount;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct watch *findWatch(int fd, int wd) {
	int i;
	for (i = 0; i < watchCount; i++)
		if (watches[i].fd == fd && watches[i].wd == wd)
			return &watches[i];
	return NULL;
}

/* watches path and every folder below it; returns the watch descriptor of path or -1 */
static int addTree(int fd, const char *path) {
	int wd = inotify_add_watch(fd, path, WATCH_MASK | IN_ONLYDIR);
	if (wd < 0)
		return -1;
	struct watch *w = findWatch(fd, wd);
	if (w == NULL) {
		struct watch *grown = realloc(watches, (watchCount + 1) * sizeof(struct watch));
		if (grown == NULL)
			return wd;
		watches = grown;
		w = &watches[watchCount++];
		w->fd = fd;
		w->wd = wd;
	} else {
		free(w->path);
	}
	w->path = strdup(path);

	DIR *dir = opendir(path);
	if (dir == NULL)
		return wd;
	struct dirent *e;
	char child[PATH_MAX];
	while ((e = readdir(dir)) != NULL) {
		if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0)
			continue;
		snprintf(child, sizeof(child), "%s/%s", path, e->d_name);
		struct stat st;
		if (e->d_type == DT_DIR || (e->d_type == DT_UNKNOWN && lstat(child, &st) == 0 && S_ISDIR(st.st_mode)))
			addTree(fd, child);
	}
	closedir(dir);
	return wd;
}

JNIEXPORT jlong JNICALL Java_com_amazon_adrive_nativeclient_NativeOperations_getInodeId(JNIEnv *env, jclass cls,
		jstring path) {
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	if (p == NULL)
		return 0;
	struct stat st;
	jlong inode = stat(p, &st) == 0 ? (jlong) st.st_ino : 0;
	(*env)->ReleaseStringUTFChars(env, path, p);
	return inode;
}

JNIEXPORT jint JNICALL Java_com_amazon_adrive_nativeclient_NativeOperations_watchDirectoryChanges(JNIEnv *env,
		jclass cls, jstring path) {
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	if (p == NULL)
		return 0;
	int fd = inotify_init1(IN_CLOEXEC);
	if (fd > 0) {
		pthread_mutex_lock(&lock);
		int wd = addTree(fd, p);
		pthread_mutex_unlock(&lock);
		if (wd < 0) {
			close(fd);
			fd = 0;
		}
	} else {
		fd = 0;
	}
	(*env)->ReleaseStringUTFChars(env, path, p);
	return fd;
}

JNIEXPORT void JNICALL Java_com_amazon_adrive_nativeclient_NativeOperations_waitForNextChange(JNIEnv *env,
		jclass cls, jint fd) {
	char buf[64 * 1024] __attribute__((aligned(__alignof__(struct inotify_event))));
	ssize_t len = read(fd, buf, sizeof(buf));
	char child[PATH_MAX];
	char *ptr;
	for (ptr = buf; len > 0 && ptr < buf + len; ptr += sizeof(struct inotify_event) + ((struct inotify_event *) ptr)->len) {
		struct inotify_event *ev = (struct inotify_event *) ptr;
		if (!(ev->mask & IN_ISDIR) || !(ev->mask & (IN_CREATE | IN_MOVED_TO)) || ev->len == 0)
			continue;
		pthread_mutex_lock(&lock);
		struct watch *w = findWatch(fd, ev->wd);
		if (w != NULL) {
			snprintf(child, sizeof(child), "%s/%s", w->path, ev->name);
			addTree(fd, child);
		}
		pthread_mutex_unlock(&lock);
	}
}
