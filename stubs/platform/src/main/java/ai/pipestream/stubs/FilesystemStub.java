// Part of the platform stand-in program (stubs/platform, see the README): not the platform's own code.
package ai.pipestream.stubs;

import ai.pipestream.repository.filesystem.v1.DeleteDriveRequest;
import ai.pipestream.repository.filesystem.v1.DeleteDriveResponse;
import ai.pipestream.repository.filesystem.v1.Drive;
import ai.pipestream.repository.filesystem.v1.FilesystemServiceGrpc;
import ai.pipestream.repository.filesystem.v1.ListDrivesRequest;
import ai.pipestream.repository.filesystem.v1.ListDrivesResponse;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.List;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.logging.Logger;

/**
 * Stand-in for the repository's filesystem service ({@code FilesystemService}): drives owned by
 * accounts, each counting the document nodes stored in it, kept in memory.
 *
 * <p>Drives are addressed as {@code <account_id>:<name>} ({@code <name>} alone when the drive has
 * no account). {@code ListDrives} pages in name order with an offset token;
 * {@code DeleteDrive} wants {@code confirmation = "DELETE_DRIVE_DATA"} and answers the number of
 * nodes it removed.
 */
public final class FilesystemStub extends FilesystemServiceGrpc.FilesystemServiceImplBase {

    private static final Logger LOG = Logger.getLogger(FilesystemStub.class);

    /** The confirmation a DeleteDrive must carry, since it destroys the drive's data. */
    public static final String DELETE_CONFIRMATION = "DELETE_DRIVE_DATA";
    private static final int MAX_PAGE = 1000;

    private record StoredDrive(Drive drive, AtomicInteger nodes) {}

    private final NavigableMap<String, StoredDrive> drives = new ConcurrentSkipListMap<>();

    /** Creates the drive {@code name} of {@code accountId} unless it exists; returns it. */
    public Drive createDrive(String accountId, String name) {
        String account = accountId == null ? "" : accountId;
        return drives.computeIfAbsent(qualified(account, name), k -> {
            LOG.infof("Drive %s created", k);
            return new StoredDrive(Drive.newBuilder().setName(name).setAccountId(account).build(), new AtomicInteger());
        }).drive();
    }

    /** Stores one document node in the drive (creating the drive if needed); returns the drive's node count. */
    public int addNode(String accountId, String name) {
        createDrive(accountId, name);
        return drives.get(qualified(accountId == null ? "" : accountId, name)).nodes().incrementAndGet();
    }

    /** The drives in name order. */
    public List<Drive> drives() {
        return drives.values().stream().map(StoredDrive::drive).toList();
    }

    static String qualified(String accountId, String name) {
        return accountId.isEmpty() ? name : accountId + ":" + name;
    }

    @Override
    public void listDrives(ListDrivesRequest req, StreamObserver<ListDrivesResponse> out) {
        int offset;
        try {
            offset = req.getPageToken().isEmpty() ? 0 : Integer.parseInt(req.getPageToken());
        } catch (NumberFormatException e) {
            out.onError(Status.INVALID_ARGUMENT.withDescription("bad page_token " + req.getPageToken()).asRuntimeException());
            return;
        }
        int size = req.getPageSize() <= 0 ? 100 : Math.min(req.getPageSize(), MAX_PAGE);
        List<Drive> all = drives();
        int end = Math.min(all.size(), offset + size);
        ListDrivesResponse.Builder resp = ListDrivesResponse.newBuilder()
                .addAllDrives(offset >= all.size() ? List.of() : all.subList(offset, end));
        if (end < all.size()) {
            resp.setNextPageToken(Integer.toString(end));
        }
        out.onNext(resp.build());
        out.onCompleted();
    }

    @Override
    public void deleteDrive(DeleteDriveRequest req, StreamObserver<DeleteDriveResponse> out) {
        if (!DELETE_CONFIRMATION.equals(req.getConfirmation())) {
            out.onError(Status.FAILED_PRECONDITION
                    .withDescription("deleting drive " + req.getName() + " requires confirmation=" + DELETE_CONFIRMATION)
                    .asRuntimeException());
            return;
        }
        StoredDrive gone = drives.remove(req.getName());
        if (gone == null) {
            out.onError(Status.NOT_FOUND.withDescription("drive " + req.getName() + " not found").asRuntimeException());
            return;
        }
        LOG.infof("Drive %s deleted with %d node(s)", req.getName(), gone.nodes().get());
        out.onNext(DeleteDriveResponse.newBuilder().setSuccess(true).setNodesDeleted(gone.nodes().get()).build());
        out.onCompleted();
    }
}
